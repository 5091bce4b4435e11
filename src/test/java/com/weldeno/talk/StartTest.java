package com.weldeno.talk;

import static com.weldeno.talk.TestApp.*;
import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.weldeno.talk.server.Store;
import com.weldeno.talk.view.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start chain: MainActivity as the launcher starts it, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    Store store;

    @Before
    public void setUp() {
        store = boot(Manifest.permission.POST_NOTIFICATIONS);
    }

    private Activity launch() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /** J1: a known device signs in and lands on Home's first tab. */
    @Test
    public void signsInToHome() {
        store.addUser(app().myUserId, "테스터", "남", "30대");
        launch();
        Intent it = next();
        assertEquals(HomeActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("테스터", app().myUserName);
        HomeActivity home = open(it);
        until(() -> ((TextView) home.findViewById(R.id.app_title)).getText().length() > 0);
        assertEquals("원피트", ((TextView) home.findViewById(R.id.app_title)).getText().toString());
    }
}
