package com.misavo.library.view;

/**
 * Handles a click on the skin's click-through button, given the click-through url.
 */
public interface ClickHandler {

    void handleClick(String url);
}
