/*
 * EditText with an attribute-selected asset font that also sees the back key before the input
 * method handles it. When back is released and the app's current activity is a
 * StartScreenActivity, it calls changeLivePlusViews(false) on that activity. It then returns
 * false, so the event still reaches the input method and normal back handling.
 */
package com.tallevex.carmen.utils.ui.font;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.tallevex.carmen.CarmenApp;
import com.tallevex.carmen.app.StartScreenActivity;
import com.tallevex.carmen.utils.Log;

public class TypefacedEditText extends EditText {

    public TypefacedEditText(Context context) {
        super(context);
    }
    public TypefacedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        CustomFontHelper.setCustomFont(this, context, attrs);
    }

    public TypefacedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomFontHelper.setCustomFont(this, context, attrs);
    }



    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only ACTION_UP is acted on, so the down event of the same press goes to the superclass
        // unchanged.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            Log.d("Keyboard","dismiss");
            if((getCurrentActivity() != null) &&
                    (getCurrentActivity() instanceof StartScreenActivity)){
                ((StartScreenActivity)getCurrentActivity()).changeLivePlusViews(false);
            }
            return false;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Reads the current activity from the CarmenApp singleton. It may be null, which the caller
     * checks.
     */
    private Activity getCurrentActivity() {
        CarmenApp application = CarmenApp.getInstance();
        return application.getCurrentActivity();
    }


}
