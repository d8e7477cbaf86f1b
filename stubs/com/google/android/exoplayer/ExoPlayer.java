package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1's ExoPlayer (only ExoPlayer 2, in other packages, is served): the
 * player states the app's player reports.
 */
public interface ExoPlayer {

    int STATE_READY = 4;

    int STATE_ENDED = 5;
}
