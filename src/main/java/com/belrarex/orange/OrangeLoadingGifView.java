/*
 * Image view that plays a bundled loading GIF. Each constructor without a stream opens the asset
 * icon_loading_50x50.gif and passes it to the inherited startAnimation. The stream constructor
 * leaves the choice of GIF to the caller.
 */
package com.belrarex.orange;

import android.content.Context;
import android.util.AttributeSet;

import com.belrarex.ui.GifImageView;

import java.io.IOException;
import java.io.InputStream;

public class OrangeLoadingGifView extends GifImageView {

    /**
     * Hands the caller's stream to GifImageView and opens no asset itself.
     */
    public OrangeLoadingGifView(Context context, InputStream stream) {
        super(context, stream);
    }

    public OrangeLoadingGifView(Context context) {
        super(context);
        InputStream gifStream = null;
        try {
            gifStream = context.getAssets().open("icon_loading_50x50.gif");
        } catch (IOException e) {
            // An IOException is only printed; gifStream keeps its null start value and is still
            // passed to startAnimation below.
            e.printStackTrace();
        }
        startAnimation(gifStream);
    }

    /**
     * The AttributeSet constructors are the ones used when the view is inflated from a layout XML
     * file.
     */
    public OrangeLoadingGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        InputStream gifStream = null;
        try {
            gifStream = context.getAssets().open("icon_loading_50x50.gif");
        } catch (IOException e) {
            e.printStackTrace();
        }
        startAnimation(gifStream);
    }

    public OrangeLoadingGifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        InputStream gifStream = null;
        try {
            gifStream = context.getAssets().open("icon_loading_50x50.gif");
        } catch (IOException e) {
            e.printStackTrace();
        }
        startAnimation(gifStream);
    }
}
