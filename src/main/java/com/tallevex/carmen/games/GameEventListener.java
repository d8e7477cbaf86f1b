/*
 * Callbacks a game uses to reach its hosting screen. Through them it changes the chat and moment
 * tag, plays sounds, reads and sets the moment type, toggles answer cooldown and chat, hides
 * dialogs and keyboards, and checks visibility.
 */
package com.tallevex.carmen.games;

import com.tallevex.carmen.app.MomentActivity;

public interface GameEventListener {

    void onChangeChatButtonText(String text);

    void onChangeMomentTagText(String text);

    void onChangeMomentTagVisibility(int visibility);

    boolean isParentActivityVisible();

    MomentActivity.TypeOfMoment onGetTypeOfMoment();

    void onGameAnswerCoolDown(boolean isCooldown);

    void onSetTypeOfMoment(MomentActivity.TypeOfMoment typeOfMoment);

    void onHideEmojiKeyboard();

    void onPlaySound(String sound);

    void onHideSelectGameDialog();

    Game.GameType onGetGameType();

    void setChatEnabled(boolean isEnabled);
}
