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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Html.ImageGetter that hands back an empty drawable at once and fills it with the image
 * Glide loads from the img source, then lays out the target's text again.
 */
public class GlideImageGetter implements Html.ImageGetter {

    private static final String DEBUG_TAG = "##GlideImageGetter";

    private final Context mContext;
    private final TextView mTarget;
    // When both are above 0 the image is scaled to fit inside them.
    private final int mWidth;
    private final int mHeight;

    public GlideImageGetter(Context context, TextView target) {
        this(context, target, 0, 0);
    }

    GlideImageGetter(Context context, TextView target, int width, int height) {
        mContext = context;
        mTarget = target;
        mWidth = width;
        mHeight = height;
    }

    @Override
    public Drawable getDrawable(String source) {
        final LevelListDrawable drawable = new LevelListDrawable();
        drawable.addLevel(0, 0, new ColorDrawable(Color.TRANSPARENT));
        drawable.setBounds(0, 0, 0, 0);

        Glide.with(mContext).asBitmap().load(source).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                Drawable image = new BitmapDrawable(mContext.getResources(), resource);
                int w = image.getIntrinsicWidth();
                int h = image.getIntrinsicHeight();
                if (mWidth > 0 && mHeight > 0 && w > 0 && h > 0) {
                    float scale = Math.min((float) mWidth / w, (float) mHeight / h);
                    w = Math.round(w * scale);
                    h = Math.round(h * scale);
                }
                DLog.d(DEBUG_TAG, "image ready : " + w + "x" + h);
                drawable.addLevel(1, 1, image);
                drawable.setBounds(0, 0, w, h);
                drawable.setLevel(1);
                mTarget.setText(mTarget.getText());
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
        return drawable;
    }
}
