package com.weldeno.talk.util;

import android.content.Context;
import android.widget.TextView;

/**
 * Html.ImageGetter for the notice popup: each img is loaded (with Glide, the image loader on the
 * class path) and scaled to fit width x height, then the target's text is laid out again.
 */
public class PicassoImageGetter extends GlideImageGetter {

    public PicassoImageGetter(TextView target, Context context, int width, int height) {
        super(context, target, width, height);
    }
}
