package com.misavo.library.view;

import android.view.View;

import com.misavo.library.dev.Debug;

/**
 * Passes a click on the skin's click button to the skin's click handler, with its click-through url.
 */
class ClickButtonListener implements View.OnClickListener {

    ClickButtonListener(LinearSkinView skin) {
        this.skin = skin;
    }

    final LinearSkinView skin;

    @Override
    public void onClick(View v) {
        Debug.i("Click through url=" + skin.clickUrl);
        if (skin.clickHandler != null) {
            skin.clickHandler.handleClick(skin.clickUrl);
        }
    }
}
