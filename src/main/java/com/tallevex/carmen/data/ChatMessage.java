/*
 * Holds one chat entry: the sender's username, the message text, and an ItemType that tells plain
 * messages apart from join requests, shared messages, game messages and emoji answers.
 */
package com.tallevex.carmen.data;

import android.graphics.Bitmap;

public class ChatMessage {
    private String mesg;
    private ItemType itemType;
    private String username;
    /**
     * The constructor does not set this, so it stays null until setProfilePic supplies a bitmap.
     */
    private Bitmap profilePic;

    public ChatMessage(String username, String msg, ChatMessage.ItemType itemType) {
        this.username = username;
        this.mesg = msg;
        this.itemType = itemType;
    }

    public String getMesg() {
        return mesg;
    }

    public String getUsername(){
        return username;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public Bitmap getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(Bitmap profilePic) {
        this.profilePic = profilePic;
    }

    public static enum ItemType {
        MESSAGE,
        JOIN_REQUEST,
        SHARED_MESG,
        GAME_MSG,
        EMOJI_ANSWER_CORRECT,
        EMOJI_ANSWER_WRONG
    }
}
