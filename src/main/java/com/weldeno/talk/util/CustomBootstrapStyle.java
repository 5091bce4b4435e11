/*
 * Supplies the colours that the Bootstrap buttons use in their default, active and disabled
 * states.
 */
package com.weldeno.talk.util;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.beardedhen.androidbootstrap.api.attributes.BootstrapBrand;
import com.weldeno.talk.R;

/**
 * The app's button brand: fill and edge colours from R.color custom_*, white text.
 * The colours are read once, so the brand stays Serializable as BootstrapBrand requires.
 */
public class CustomBootstrapStyle implements BootstrapBrand {

    private final int defaultFill;
    private final int defaultEdge;
    private final int activeFill;
    private final int activeEdge;
    private final int disabledFill;
    private final int disabledEdge;

    /**
     * All six colours are resolved here, once, from the given context's resources. The getters
     * ignore their context argument and return these stored ints, so a later theme or
     * configuration change does not alter a brand that already exists.
     */
    public CustomBootstrapStyle(Context context) {
        defaultFill = ContextCompat.getColor(context, R.color.custom_default_fill);
        defaultEdge = ContextCompat.getColor(context, R.color.custom_default_edge);
        activeFill = ContextCompat.getColor(context, R.color.custom_active_fill);
        activeEdge = ContextCompat.getColor(context, R.color.custom_active_edge);
        disabledFill = ContextCompat.getColor(context, R.color.custom_disabled_fill);
        disabledEdge = ContextCompat.getColor(context, R.color.custom_disabled_edge);
    }

    @Override
    public int defaultFill(Context context) {
        return defaultFill;
    }

    @Override
    public int defaultEdge(Context context) {
        return defaultEdge;
    }

    /**
     * Text is white in all three states, whatever the fill.
     */
    @Override
    public int defaultTextColor(Context context) {
        return Color.WHITE;
    }

    @Override
    public int activeFill(Context context) {
        return activeFill;
    }

    @Override
    public int activeEdge(Context context) {
        return activeEdge;
    }

    @Override
    public int activeTextColor(Context context) {
        return Color.WHITE;
    }

    @Override
    public int disabledFill(Context context) {
        return disabledFill;
    }

    @Override
    public int disabledEdge(Context context) {
        return disabledEdge;
    }

    @Override
    public int disabledTextColor(Context context) {
        return Color.WHITE;
    }

    /**
     * The brand's single representative colour is its default fill.
     */
    @Override
    public int getColor() {
        return defaultFill;
    }
}
