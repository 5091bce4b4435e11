/*
 * Resolves HTML img tags with Glide, returning a placeholder that the loaded bitmap fills later.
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

    public GlideImageGetter(Context context, TextView target) {
        mContext = context;
        mTarget = target;
    }

    @Override
    public Drawable getDrawable(String source) {
        // Html keeps the object returned here, so it must exist before the image does. A
        // transparent level 0 with zero bounds takes no room until the load ends.
        final LevelListDrawable drawable = new LevelListDrawable();
        drawable.addLevel(0, 0, new ColorDrawable(Color.TRANSPARENT));
        drawable.setBounds(0, 0, 0, 0);

        // The no-argument CustomTarget loads the bitmap at its original size, and Glide calls back
        // on the main thread.
        Glide.with(mContext).asBitmap().load(source).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                Drawable image = new BitmapDrawable(mContext.getResources(), resource);
                int w = image.getIntrinsicWidth();
                int h = image.getIntrinsicHeight();
                DLog.d(DEBUG_TAG, "image ready : " + w + "x" + h);
                // Adding level 1 and setting the intrinsic bounds changes the same object that
                // Html already placed in the text.
                drawable.addLevel(1, 1, image);
                drawable.setBounds(0, 0, w, h);
                drawable.setLevel(1);
                // Setting the same text again makes the TextView measure its spans anew, so the
                // image gets room.
                mTarget.setText(mTarget.getText());
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
        return drawable;
    }
}
