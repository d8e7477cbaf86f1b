/*
 * Turn lifecycle callbacks that the challenge game receives when a turn starts and ends.
 */
package com.tallevex.carmen.games;

public interface GameChallengeInterface {

    void turnStarted();

    void turnEnd();

}
