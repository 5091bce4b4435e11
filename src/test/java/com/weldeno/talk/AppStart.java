package com.weldeno.talk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): the backend replacement, then MainActivity as the launcher starts it,
 * following each screen the start chain opens; prints the screen it ends on. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestApp.boot(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity screen = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        for (;;) {
            Intent next = null;
            for (long end = System.currentTimeMillis() + 8000; next == null && System.currentTimeMillis() < end; Thread.sleep(15)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(TestApp.app()).getNextStartedActivity();
            }
            if (next == null) break;
            screen = TestApp.open(next);
        }
        System.out.println("\n=== " + screen.getClass().getName() + (screen.isFinishing() ? " (finished)" : "") + " ===\n"
                + TestApp.texts(screen.getWindow().getDecorView()));
    }
}
