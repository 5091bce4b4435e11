/*
 * Bundles the three values of one onActivityResult call into an immutable object that can only be
 * built through create.
 */
package com.weldeno.talk.util;

import android.content.Intent;

/**
 * An activity's onActivityResult arguments, posted on EventBus to its fragments.
 */
public class ActivityResultEvent {

    private final int requestCode;
    private final int resultCode;
    private final Intent data;

    private ActivityResultEvent(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    /**
     * The values are kept exactly as given, so data may be null when the result carried no Intent.
     */
    public static ActivityResultEvent create(int requestCode, int resultCode, Intent data) {
        return new ActivityResultEvent(requestCode, resultCode, data);
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
