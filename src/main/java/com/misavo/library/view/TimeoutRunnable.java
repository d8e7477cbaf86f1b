package com.misavo.library.view;

import com.misavo.library.config.ErrorEvent;
import com.misavo.library.config.ErrorType2;
import com.misavo.library.dev.Debug;

/**
 * Timeout handler for the linear video view.
 * <p>
 * Runs when the video has timed out.
 * <p>
 * When the handler fires, it calls an error with the error event set
 * to timeout, with the message indicating the timeout interval and the
 * URL of the video asset that was attempted.
 *
 *
 */

class TimeoutRunnable implements Runnable {

    TimeoutRunnable(VideoPlayerView player) {
        this.player = player;
    }

    /**
     * Parent video player view
     */
    final VideoPlayerView player;


    @Override
    public void run() {
        // Does nothing once playback has started or when the media has been cleared, so a timeout
        // posted earlier cannot fire late.
        if (player.started || player.videoUrl == null || player.mediaFile == null) {
            return;
        }

        Debug.w("Video stream has timed out");
        // The message records the configured timeout in milliseconds along with the media file and
        // URL.
        player.handleError(new ErrorEvent(ErrorType2.LinearFileTimeout, "timeout=" + player.config.fileTimeout + "ms " + player.mediaFile.toString() + " url=" + player.videoUrl));
    }
}
