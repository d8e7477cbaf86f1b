/*
 * Drives one platform MediaPlayer through prepare, play and release and reports its events to
 * listeners with ExoPlayer's state constants. prepare() lets the RendererBuilder set the data
 * source, then prepares asynchronously; onPrepared later sets the prepared flag, applies any seek
 * position and play request stored while unprepared, and announces STATE_READY. Until then seekTo
 * and setPlayWhenReady only record their values, and the getters fall back to the stored position
 * and a zero duration.
 */
package com.tallevex.carmen.player;

import android.media.MediaPlayer;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlayer;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays one piece of content on the platform's MediaPlayer. The RendererBuilder gives the content;
 * listeners hear of readiness, the end, errors and the video size.
 */
public class DefaultPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Hands the content to play to the player's MediaPlayer.
     */
    public interface RendererBuilder {
        void buildRenderers(MediaPlayer mediaPlayer) throws Exception;
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    private final RendererBuilder rendererBuilder;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Copy-on-write, so each callback loop walks a snapshot and a listener added during a callback
     * does not break it.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private boolean prepared;
    private boolean playWhenReady;
    private long positionMs;

    public DefaultPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void prepare() {
        try {
            rendererBuilder.buildRenderers(mediaPlayer);
            // The data source must be set before prepareAsync; an exception from either step goes
            // to every listener's onError instead.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            for (Listener listener : listeners) {
                listener.onError(e);
            }
        }
    }

    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
        }
    }

    public void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    public void blockingClearSurface() {
        mediaPlayer.setSurface(null);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (prepared) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
    }

    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : positionMs;
    }

    public long getTimeLeft() {
        // Clamped at zero: a 60000 ms duration at position 45000 gives 15000, and before
        // preparation the zero duration makes the result 0.
        return Math.max(0, getDuration() - getCurrentPosition());
    }

    public void release() {
        // Cleared first so the getters, seekTo and setPlayWhenReady stop touching the released
        // MediaPlayer.
        prepared = false;
        mediaPlayer.release();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Zero means no seek was requested, so playback starts from the beginning without one.
        if (positionMs > 0) {
            mediaPlayer.seekTo((int) positionMs);
        }
        if (playWhenReady) {
            mediaPlayer.start();
        }
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, ExoPlayer.STATE_READY);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, ExoPlayer.STATE_ENDED);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        for (Listener listener : listeners) {
            listener.onError(new Exception("MediaPlayer error " + what + ", " + extra));
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        for (Listener listener : listeners) {
            // MediaPlayer reports neither rotation nor pixel aspect, so fixed values of 0 degrees
            // and square pixels are passed.
            listener.onVideoSizeChanged(width, height, 0, 1f);
        }
    }
}
