/*
 * Resolves HTML img tags with Picasso, optionally scaled to fit a box, and swaps each placeholder
 * for its bitmap when the bitmap arrives.
 */
package com.weldeno.talk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

/**
 * Html.ImageGetter for the notice popup: each img is loaded with Picasso and scaled to fit
 * width x height, then the target's text is laid out again.
 */
public class PicassoImageGetter implements Html.ImageGetter {

    private static final String DEBUG_TAG = "##PicassoImageGetter";

    private final Context mContext;
    private final TextView mTarget;
    private final int mWidth;
    private final int mHeight;
    // Picasso holds its targets weakly; the TextView's tag keeps them until the next getter.
    private final List<Target> mLoads = new ArrayList<>();

    /**
     * width and height bound each image; if either one is zero or below, scaling is turned off.
     */
    public PicassoImageGetter(TextView target, Context context, int width, int height) {
        mContext = context;
        mTarget = target;
        mWidth = width;
        mHeight = height;
        // The tag holds this list strongly for the TextView. A later getter on the same view
        // replaces the tag and releases the older targets.
        mTarget.setTag(mLoads);
    }

    @Override
    public Drawable getDrawable(String source) {
        // A transparent zero-size level 0, replaced by level 1 when the bitmap arrives.
        final LevelListDrawable drawable = new LevelListDrawable();
        drawable.addLevel(0, 0, new ColorDrawable(Color.TRANSPARENT));
        drawable.setBounds(0, 0, 0, 0);

        Target load = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                DLog.d(DEBUG_TAG, "image ready : " + bitmap.getWidth() + "x" + bitmap.getHeight());
                drawable.addLevel(1, 1, new BitmapDrawable(mContext.getResources(), bitmap));
                drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                drawable.setLevel(1);
                // Setting the text again makes the TextView measure anew, so the loaded image gets
                // room.
                mTarget.setText(mTarget.getText());
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // On failure the placeholder stays transparent and zero-sized; only a debug log
                // records it.
                DLog.e(DEBUG_TAG, "image failed : " + source + " " + e);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // The target is kept in mLoads before into() starts the load, so it cannot be collected
        // while the request runs.
        mLoads.add(load);
        RequestCreator request = Picasso.get().load(source);
        // centerInside keeps the aspect ratio inside the box: an 800x600 image with width and
        // height of 400 becomes 400x300.
        if (mWidth > 0 && mHeight > 0) request.resize(mWidth, mHeight).centerInside();
        request.into(load);
        return drawable;
    }
}
