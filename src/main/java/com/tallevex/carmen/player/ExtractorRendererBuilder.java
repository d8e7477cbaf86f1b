/*
 * Hands an already parsed media Uri to the MediaPlayer as its data source, with the given user
 * agent sent as the User-Agent header; unlike the stream builders it takes a Uri, not a URL
 * string.
 */
package com.tallevex.carmen.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.Collections;

/**
 * Plain media files (MP4, WebM and the like).
 */
public class ExtractorRendererBuilder implements DefaultPlayer.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final Uri uri;

    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public void buildRenderers(MediaPlayer mediaPlayer) throws Exception {
        mediaPlayer.setDataSource(context, uri, Collections.singletonMap("User-Agent", userAgent));
    }
}
