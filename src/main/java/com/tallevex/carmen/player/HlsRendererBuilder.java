/*
 * Parses the HLS playlist URL and sets it as the MediaPlayer's data source, with the given user
 * agent sent as the User-Agent header; unlike the DASH and Smooth Streaming builders it registers
 * no DRM listener.
 */
package com.tallevex.carmen.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.Collections;

/**
 * HLS stream content, played by the platform's HLS support.
 */
public class HlsRendererBuilder implements DefaultPlayer.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final String url;

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public void buildRenderers(MediaPlayer mediaPlayer) throws Exception {
        mediaPlayer.setDataSource(context, Uri.parse(url), Collections.singletonMap("User-Agent", userAgent));
    }
}
