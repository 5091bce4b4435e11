package com.weldeno.talk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.gun0912.tedpermission.provider.TedPermissionProvider;
import com.weldeno.talk.server.Store;
import com.weldeno.talk.server.TalkServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test harness: the backend replacement, what Android itself does for the app, and waiting for replies. */
public final class TestApp {
    private TestApp() {}

    public static SuperApplication app() {
        return (SuperApplication) RuntimeEnvironment.getApplication();
    }

    private static Thread.UncaughtExceptionHandler jvmHandler;
    private static boolean booted;

    /** Starts the backend once, creates the manifest's content providers as Android would, and grants permissions. */
    public static Store boot(String... permissions) {
        // UserAllViewActivity installs the app's crash screen (which ends the process) for the whole JVM: undo it
        if (!booted) jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
        booted = true;
        // the app ends its process on some paths: in the test JVM, System.exit throws instead (see exitStatus)
        if (System.getSecurityManager() == null)
            System.setSecurityManager(new SecurityManager() {
                @Override public void checkPermission(java.security.Permission p) {}
                @Override public void checkExit(int code) {
                    for (StackTraceElement f : Thread.currentThread().getStackTrace())
                        if (f.getClassName().startsWith("com.weldeno.talk.") && !f.getClassName().startsWith(TestApp.class.getName())) {
                            exited = code;
                            throw new SecurityException("exit " + code);
                        }
                }
            });
        // Retrofit picks its callback thread by the VM's name: on Android (Dalvik/ART) replies come on the main thread
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, TestApp.class.getClassLoader());
            TalkServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        Robolectric.setupContentProvider(TedPermissionProvider.class, "com.weldeno.talk.tedpermissionprovider");
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.weldeno.talk.firebaseinitprovider");
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.weldeno.talk.com.squareup.picasso");
        shadowOf(app()).grantPermissions(permissions);
        TalkServer.store().reset(); // each test starts from the seed data
        return TalkServer.store();
    }

    /** Runs the main looper (and its clock) until done, while replies arrive on the network threads. */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next activity the app starts, and returns its intent; TedPermission's own screen is run on the way. */
    public static Intent next() {
        Intent[] it = new Intent[1];
        until(() -> (it[0] = shadowOf(app()).getNextStartedActivity()) != null);
        if (it[0].getComponent().getClassName().startsWith("com.gun0912.tedpermission.")) {
            open(it[0]);
            return next();
        }
        return it[0];
    }

    /** Builds the activity that intent names, as Android would start it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent it) {
        try {
            Class<T> c = (Class<T>) Class.forName(it.getComponent().getClassName());
            return Robolectric.buildActivity(c, it).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static volatile Integer exited;

    /** Runs r while System.exit only records its status (the app ends its process on some paths); returns it, or null. */
    public static Integer exitStatus(Runnable r) {
        exited = null;
        try {
            r.run();
        } catch (RuntimeException e) {
            if (exited == null) throw e;
        }
        return exited;
    }

    /** Waits until the latest toast says text. */
    public static void waitToast(String text) {
        until(() -> text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    /** Clicks the view under v that shows exactly that text, as a user taps a label; false if there is none. */
    public static boolean click(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v.performClick();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Opens a drop-down (BootstrapDropDown) and taps its entry with that text. */
    public static void pick(View dropDown, String item) {
        dropDown.performClick();
        if (!click(shadowOf(app()).getLatestPopupWindow().getContentView(), item)) throw new AssertionError("no entry " + item);
    }

    /** A real JPEG of w x h, as the encoded bytes. */
    public static byte[] jpeg(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The user's pick in TedImagePicker's screen: its proxy starts the picker, which answers with a w x h JPEG's Uri. */
    public static void pickImage(int w, int h) throws Exception {
        File f = new File(app().getCacheDir(), "pick" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(jpeg(w, h));
        }
        Activity proxy = open(next());
        Intent picker = next();
        if (!"gun0912.tedimagepicker.TedImagePickerActivity".equals(picker.getComponent().getClassName()))
            throw new AssertionError("not the picker: " + picker);
        shadowOf(proxy).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("EXTRA_SELECTED_URI", Uri.fromFile(f)));
    }

    /** The texts a user sees in a view tree, one per line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
