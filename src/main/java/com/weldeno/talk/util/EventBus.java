/*
 * Wraps one app-wide Otto bus and moves each post onto the main thread.
 */
package com.weldeno.talk.util;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's one Otto bus. Events reach their @Subscribe methods on the main thread.
 */
public final class EventBus {

    private static final EventBus INSTANCE = new EventBus();

    /**
     * ThreadEnforcer.ANY turns off Otto's own thread check, and post applies the main-thread rule
     * instead.
     */
    private final Bus mBus = new Bus(ThreadEnforcer.ANY);

    private EventBus() {
    }

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void register(Object subscriber) {
        mBus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        mBus.unregister(subscriber);
    }

    public void post(final Object event) {
        // On the main thread the event is delivered before post returns. From any other thread it
        // is queued to the main looper, and the caller continues at once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mBus.post(event);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mBus.post(event);
                }
            });
        }
    }
}
