/*
 * Handles emoji answers: it checks whether a user may answer, tests for a single emoji and the
 * right answer, strips emojis and shows an answer.
 */
package com.tallevex.carmen.games;

interface GameEmojiInterface {
    boolean canUserAnswer(String message);

    boolean isOnlyOneEmoji(String message);

    boolean isRightAnswer(String message);

    String removeAllEmojis(String message);

    void showAnswer(String username, String message, boolean isSyncSignal);
}
