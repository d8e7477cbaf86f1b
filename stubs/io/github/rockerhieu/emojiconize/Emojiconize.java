/*
 * Stand-in for Emojiconize (io.github.rockerhieu.emojiconize), which no registry serves; written
 * from the app's calls (Emojiconize.activity(this).go() before super.onCreate). Builds on the
 * served emojicon library.
 */
package io.github.rockerhieu.emojiconize;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.LayoutInflaterCompat;

import io.github.rockerhieu.emojicon.EmojiconEditText;
import io.github.rockerhieu.emojicon.EmojiconTextView;

/**
 * Makes the TextViews and EditTexts that an activity's layouts declare render emoji, by inflating
 * them as EmojiconTextView and EmojiconEditText. Must run before the activity's super.onCreate;
 * other views are left to AppCompat's own inflation.
 */
public class Emojiconize {

    private final Activity mActivity;

    private Emojiconize(Activity activity) {
        mActivity = activity;
    }

    public static Emojiconize activity(Activity activity) {
        return new Emojiconize(activity);
    }

    public void go() {
        LayoutInflaterCompat.setFactory2(mActivity.getLayoutInflater(), new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                switch (name) {
                    case "TextView":
                        return new EmojiconTextView(context, attrs);
                    case "EditText":
                        return new EmojiconEditText(context, attrs);
                    default:
                        return mActivity instanceof AppCompatActivity
                                ? ((AppCompatActivity) mActivity).getDelegate().createView(parent, name, context, attrs)
                                : null;
                }
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                return onCreateView(null, name, context, attrs);
            }
        });
    }
}
