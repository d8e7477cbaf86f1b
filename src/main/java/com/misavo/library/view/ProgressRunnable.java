package com.misavo.library.view;

import com.misavo.library.dev.Debug;

/**
 * Progress handler for the linear video view.
 * <p>
 * Reschedules itself every quarter of a second and reports the current
 * position and duration of the video to the player.
 *
 *
 */

class ProgressRunnable implements Runnable {

    ProgressRunnable(VideoPlayerView player) {
        this.player = player;
    }

    /**
     * Parent video player view
     */
    final VideoPlayerView player;

    @Override
    public void run() {
        // Once either field is cleared, the loop stops because nothing reposts it.
        if (player.mediaFile == null || player.videoUrl == null) {
            // Does nothing if nothing is playing
            return;
        }

        // The next tick is posted before reading the position, so an exception below does not stop
        // the updates. 250 ms gives four updates a second.
        player.postDelayed(player.progressRunnable, 250);

        try {
            int position = player.videoView.getCurrentPosition();
            int duration = player.videoView.getDuration();
            player.updateProgress(position, duration);
        } catch (Exception e) {
            Debug.w(e.getMessage());
        }
    }
}
