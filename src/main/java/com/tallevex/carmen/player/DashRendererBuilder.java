/*
 * Points the MediaPlayer at a DASH manifest URL and sends the stored user agent as the User-Agent
 * request header; the optional DRM info listener is registered before that.
 */
package com.tallevex.carmen.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.Collections;

/**
 * DASH manifest content. A DRM listener, when given, hears the content's DRM info.
 */
public class DashRendererBuilder implements DefaultPlayer.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final String url;
    private final MediaPlayer.OnDrmInfoListener drmInfoListener;

    public DashRendererBuilder(Context context, String userAgent, String url, MediaPlayer.OnDrmInfoListener drmInfoListener) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
        this.drmInfoListener = drmInfoListener;
    }

    @Override
    public void buildRenderers(MediaPlayer mediaPlayer) throws Exception {
        // The listener goes in before the data source so it is in place when the content's DRM
        // info is reported; a null listener is skipped.
        if (drmInfoListener != null) {
            mediaPlayer.setOnDrmInfoListener(drmInfoListener);
        }
        mediaPlayer.setDataSource(context, Uri.parse(url), Collections.singletonMap("User-Agent", userAgent));
    }
}
