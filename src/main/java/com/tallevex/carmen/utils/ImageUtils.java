package com.tallevex.carmen.utils;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.android.volley.ui.NetworkImageView;
import com.tallevex.carmen.rest.VolleySingleton;

/**
 * Loads pictures into the views that fetch their own image (NetworkImageView).
 */
public class ImageUtils {

    public ImageUtils() {
    }

    /**
     * Shows the picture at url in the view, cut to a circle when circular (as avatars are).
     */
    public void getVolleyImage(Context context, NetworkImageView imageView, boolean circular, String url) {
        if (circular) {
            imageView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            imageView.setClipToOutline(true);
        }
        imageView.setImageUrl(url, VolleySingleton.getInstance(context).getImageLoader());
    }
}
