package com.weldeno.talk.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.weldeno.talk.BuildConfig;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: text, JSON replies, dates, device state and images.
 */
public final class Util {

    private static final String DEBUG_TAG = "##Util";

    private static final String[] DAY_NAMES = {"일", "월", "화", "수", "목", "금", "토"};

    private Util() {
    }

    /** null gives "", anything else its trimmed text. */
    public static String trim(Object o) {
        return o == null ? "" : o.toString().trim();
    }

    /** Text of json[objKey][key]; "" when the key is missing or the reply is not JSON. */
    public static String jsonParser(String json, String objKey, String key) {
        try {
            JSONObject obj = (JSONObject) ((JSONObject) new JSONParser().parse(json)).get(objKey);
            Object value = obj == null ? null : obj.get(key);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            DLog.e(DEBUG_TAG, "jsonParser : " + e);
            return "";
        }
    }

    /** The array at json[objKey][key]; an empty array when there is none. */
    public static org.json.JSONArray jsonArrayParser(String json, String objKey, String key) {
        try {
            org.json.JSONArray array = new org.json.JSONObject(json).getJSONObject(objKey).optJSONArray(key);
            return array == null ? new org.json.JSONArray() : array;
        } catch (Exception e) {
            DLog.e(DEBUG_TAG, "jsonArrayParser : " + e);
            return new org.json.JSONArray();
        }
    }

    public static String getCurrentDate(String pattern) {
        return new SimpleDateFormat(pattern, Locale.KOREA).format(new Date());
    }

    public static String getVersionCode(Context context) {
        return String.valueOf(BuildConfig.VERSION_CODE);
    }

    public static String getVersionName(Context context) {
        return BuildConfig.VERSION_NAME;
    }

    /** ConnectivityManager type of the active network, -1 when there is none. */
    public static int netCheck(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }

    /** Class name of the top activity when it belongs to packageName, else "". */
    public static String getTopActivity(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) {
            return "";
        }
        ComponentName top = tasks.get(0).topActivity;
        if (top == null || !top.getPackageName().equals(packageName)) {
            return "";
        }
        return top.getClassName();
    }

    /** Replaces each word of the "|"-separated filter list in text with as many "*". */
    public static String filterText(String filter, String text) {
        String result = text == null ? "" : text;
        for (String word : split(filter, "|")) {
            if (word.length() == 0) {
                continue;
            }
            StringBuilder mask = new StringBuilder();
            for (int i = 0; i < word.length(); i++) {
                mask.append('*');
            }
            result = result.replace(word, mask.toString());
        }
        return result;
    }

    /** Splits s at every occurrence of the literal separator sep. */
    public static String[] split(String s, String sep) {
        return s.split(Pattern.quote(sep), -1);
    }

    /** Extension of the last path segment without the dot, "" if it has none. */
    public static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return "";
        }
        return path.substring(dot + 1);
    }

    /** Weekday label ("일", "월", ...) of date read with pattern, "" if it does not parse. */
    public static String getDateDay(String date, String pattern) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new SimpleDateFormat(pattern, Locale.KOREA).parse(date));
            return DAY_NAMES[cal.get(Calendar.DAY_OF_WEEK) - 1];
        } catch (Exception e) {
            DLog.e(DEBUG_TAG, "getDateDay : " + e);
            return "";
        }
    }

    /** Decodes src, scales its longer side down to maxPx at most and writes it as JPEG to destPath. */
    public static void resizeImageSave(Context context, Uri src, int maxPx, String destPath) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            InputStream in = context.getContentResolver().openInputStream(src);
            BitmapFactory.decodeStream(in, null, opts);
            in.close();

            int longer = Math.max(opts.outWidth, opts.outHeight);
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = 1;
            while (longer / (opts.inSampleSize * 2) >= maxPx) {
                opts.inSampleSize *= 2;
            }
            in = context.getContentResolver().openInputStream(src);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
            in.close();

            longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (longer > maxPx) {
                float scale = (float) maxPx / longer;
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                        Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            }
            OutputStream out = new FileOutputStream(destPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception e) {
            DLog.e(DEBUG_TAG, "resizeImageSave : " + e);
        }
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
