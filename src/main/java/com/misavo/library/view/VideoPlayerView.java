package com.misavo.library.view;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.misavo.library.config.ErrorEvent;
import com.misavo.library.config.PublisherData;
import com.misavo.library.dev.Debug;

/**
 * The linear video player: a VideoView that ProgressRunnable polls for its progress and that
 * TimeoutRunnable fails when its file has not started in time.
 */
public class VideoPlayerView extends RelativeLayout {

    final VideoView videoView;

    final PublisherData config;

    /**
     * The media file being played (its toString() describes it in errors) and its url
     */
    Object mediaFile;
    String videoUrl;

    /**
     * Whether the video has started playing
     */
    boolean started = false;

    final Runnable progressRunnable = new ProgressRunnable(this);

    public VideoPlayerView(Context context, PublisherData config) {
        super(context);
        this.config = config;
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Called by ProgressRunnable with the position and duration in milliseconds. The first
     * position past zero marks the video as started.
     */
    void updateProgress(int position, int duration) {
        if (!started && position > 0) {
            Debug.d("Video started, duration=" + duration + "ms");
            started = true;
        }
    }

    /**
     * Stops the video after an error; clearing the media stops the progress updates.
     */
    void handleError(ErrorEvent error) {
        Debug.e("Video error " + error.getCode() + ": " + error.getMessage());
        removeCallbacks(progressRunnable);
        videoView.stopPlayback();
        mediaFile = null;
        videoUrl = null;
    }
}
