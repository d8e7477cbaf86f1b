/*
 * Lays out the emoji keyboard and nests the emoji grid fragment in it, passing on the flag chosen
 * in newInstance. onAttach takes all three listener interfaces from the host context and onDetach
 * drops them. The four key buttons forward their clicks to those listeners, so the keys are meant
 * to work only while the fragment is attached.
 */
package com.tallevex.carmen.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.tallevex.carmen.R;

import io.github.rockerhieu.emojicon.EmojiconsFragment;

/**
 * In-moment emoji keyboard: the emoji grid plus keys for backspace, send, the text keyboard and
 * closing. Each key calls the host activity.
 */
public class EmojiKeyboardFragment extends Fragment {

    private OnEmojiconBackspaceClickedListener mBackspaceListener;
    private OnEmojiconSendClickedListener mSendListener;
    private OnEmojiShowKeyboardListener mShowKeyboardListener;

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    public interface OnEmojiconSendClickedListener {
        void onEmojiconSendClicked();
    }

    public interface OnEmojiShowKeyboardListener {
        void onEmojiShowKeyboard();

        void onEmojiHideKeyboard();
    }

    public static EmojiKeyboardFragment newInstance(boolean useSystemDefault) {
        EmojiKeyboardFragment fragment = new EmojiKeyboardFragment();
        Bundle args = new Bundle();
        // Read back in onCreateView and handed to the grid fragment; a fragment created without
        // these arguments treats the flag as false.
        args.putBoolean("useSystemDefault", useSystemDefault);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Deletes the character or emoji before the cursor, as the keyboard's delete key does.
     */
    public static void backspace(EditText editText) {
        EmojiconsFragment.backspace(editText);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement all three interfaces; a context missing any of them fails here
        // with a RuntimeException rather than at the first key press.
        if (context instanceof OnEmojiconBackspaceClickedListener && context instanceof OnEmojiconSendClickedListener
                && context instanceof OnEmojiShowKeyboardListener) {
            mBackspaceListener = (OnEmojiconBackspaceClickedListener) context;
            mSendListener = (OnEmojiconSendClickedListener) context;
            mShowKeyboardListener = (OnEmojiShowKeyboardListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement the EmojiKeyboardFragment listeners");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity it was detached from.
        mBackspaceListener = null;
        mSendListener = null;
        mShowKeyboardListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emoji_keyboard, container, false);
        // On recreation the child fragment manager restores the grid itself, so a grid is added
        // only on first creation and a restored one is kept with its state instead of being
        // replaced.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.emoji_keyboard_grid_container,
                            EmojiKeyboardGridFragment.newInstance(getArguments() != null && getArguments().getBoolean("useSystemDefault")))
                    .commit();
        }
        view.findViewById(R.id.emoji_keyboard_backspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The backspace key passes its own view on to the host listener.
                mBackspaceListener.onEmojiconBackspaceClicked(v);
            }
        });
        view.findViewById(R.id.emoji_keyboard_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSendListener.onEmojiconSendClicked();
            }
        });
        view.findViewById(R.id.emoji_keyboard_show_keyboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The show and hide keys call the two methods of the same host listener,
                // onEmojiShowKeyboard here and onEmojiHideKeyboard below.
                mShowKeyboardListener.onEmojiShowKeyboard();
            }
        });
        view.findViewById(R.id.emoji_keyboard_hide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mShowKeyboardListener.onEmojiHideKeyboard();
            }
        });
        return view;
    }
}
