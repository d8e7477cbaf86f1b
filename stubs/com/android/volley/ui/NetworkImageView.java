/*
 * Stand-in for the Volley fork's NetworkImageView (com.android.volley.ui), which no registry
 * serves; written from the app's layouts and view bindings (an ImageView) and for ImageUtils,
 * which loads URLs into it.
 */
package com.android.volley.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.cache.SimpleImageLoader;

/** An ImageView that shows the image at a URL, fetched by a SimpleImageLoader. */
public class NetworkImageView extends ImageView {

    /** The drawable the layout gave, shown until a URL's image arrives. */
    private final Drawable mDefaultDrawable;
    private Request<Bitmap> mRequest;

    public NetworkImageView(Context context) {
        this(context, null);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDefaultDrawable = getDrawable();
    }

    /** Shows the image at url; a later call drops the reply of an earlier one still loading. */
    public void setImageUrl(String url, SimpleImageLoader imageLoader) {
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
        setImageDrawable(mDefaultDrawable);
        if (url == null || url.isEmpty()) {
            return;
        }
        mRequest = imageLoader.get(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                setImageBitmap(bitmap);
            }
        }, null);
    }
}
