/*
 * Holds one emoji game entry: an emoji code, its name, a time value and the username it belongs
 * to. An entry is built either empty and filled through setters, or all at once.
 */
package com.tallevex.carmen.data;

public class GameEmojiData {

    private String name;
    private String emojiCode;
    private int time;
    private String username;

    public GameEmojiData() {

    }

    public GameEmojiData(String name, String emojiCode, int time, String username) {
        this.name = name;
        this.emojiCode = emojiCode;
        this.time = time;
        this.username = username;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmojiCode(String emojiCode) {
        this.emojiCode = emojiCode;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getEmojiCode() {
        return this.emojiCode;
    }

    public int getTime() {
        return this.time;
    }

    public String getName() {
        return this.name;
    }

    public String getUsername() {
        return this.username;
    }

    public void setId(String id) {
    }

    /**
     * Equality depends only on the emoji code, so two entries with different names, times or users
     * but the same code are equal. This object's code must be non-null, or the comparison throws
     * NullPointerException.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof GameEmojiData) {
            GameEmojiData emojiData = (GameEmojiData) object;
            return this.getEmojiCode().equals(emojiData.getEmojiCode());
        }

        return false;
    }
}
