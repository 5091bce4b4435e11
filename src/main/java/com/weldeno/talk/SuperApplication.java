/*
 * Acts as the process-wide application object and holds session and settings state that other code
 * reads and writes directly through public fields: static point strings plus per-instance user,
 * search, badge and display values. Startup runs in a fixed order. Multidex is installed when the
 * base context attaches. onCreate then registers the icon fonts, initializes the preference
 * library, takes a device UUID as the user id, creates the database manager and records the
 * package name. The ads SDK is started last on its own thread, so onCreate does not wait for it.
 */
package com.weldeno.talk;

import android.content.Context;
import android.graphics.Color;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.beardedhen.androidbootstrap.TypefaceProvider;
import com.google.android.gms.ads.MobileAds;
import com.weldeno.talk.db.DBManager;
import com.weldeno.talk.util.DeviceUuidFactory;
import com.preference.PowerPreference;

import java.util.UUID;

public class SuperApplication extends MultiDexApplication {
    private static final String DEBUG_TAG = "##SupperApplication";

    public static final String HOME_URL = "https://talk.example/";

    public static final String APP_TYPE = "OF";
    public static final String MARKET_TYPE = "G";


    public static final String rv_room = "com.of.talk.room";
    public static final String rv_call = "com.of.talk.call";

    public static final String ACTION_MESSAGE  = "com.of.talk.MESSAGE";
    public static final String ACTION_GROUP_MESSAGE  = "com.of.talk.GROUP_MESSAGE";
    public static final String ACTION_BADGE  = "com.of.talk.BADGE";
    public static final String ACTION_BLOCK  = "com.of.talk.BLOCK";
    public static final String ACTION_DELETE  = "com.of.talk.DELETE";

    public static final String ACTION_RANDOM_MESSAGE  = "com.of.talk.RANDOM";

    public static String STRPACKAGENAME;
    public static String FILTER ="바보|멍청이|카톡|카똑|라인|까톡|까똑|카토|ㅋㅌ|catok|ㅋㅏ|ㅋ ㅏ|카뚝|캬뚝|";
    /**
     * Points are kept as decimal strings starting at "0", so callers must parse them before doing
     * arithmetic.
     */
    public static String MY_POINT = "0";
    public static String OUT_POINT = "0";
    public static String TALK_DAY_POINT = "0";

    //포인트\\
    public static String DAY_LOGIN_POINT = "0";
    public static String DAY_LIMIT_POINT = "0";
    public static String CAM_OUT_BEST = "0";
    public static String CAM_OUT_BADGE = "0";
    public static String OUT_VC_POINT = "0";
    public static String OUT_VC_START_POINT = "0";
    public static String OUT_VC_LIVE_POINT = "0";
    public static String IN_CAM_STAR = "0";
    public static String OUT_PHONE_POINT = "0";
    public static String OUT_PHONE_START_POINT = "0";
    public static String OUT_PHONE_LIVE_POINT = "0";
    public static String IN_PHONE_STAR = "0";
    public static String GROUP_20 = "0";
    public static String GROUP_30 = "0";
    public static String GROUP_50 = "0";
    public static String GROUP_IN = "0";

    //사진\\
    public static String MY_PHOTO_SEQ = "0";

    public static String MY_SMS_AUTH = "N";


    /**
     * Stays empty until onCreate replaces it with the device UUID string; BlockAdapter compares it
     * with row ids to detect the user's own entry.
     */
    public String myUserId = "";
    public String myUserName = "";
    public String myUserPoint = "";
    public String myUserSex = "";
    public String myUserAge = "";
    public String myUserBbsPoint = "0";
    public String myPushYn = "A";
    public String myConnectPush = "N";
    public String myInappCount = "0";
    public String myGpsYn = "N";
    public String myLat = "";
    public String myLng = "";
    public String myMemo = "";
    public String myTalkMemo = "";

    public int iconBadgeCount = 0;
    public int iconGroupBadgeCount = 0;
    public String searchSex = "";
    public String searchArea = "전체";
    public String searchOrder = "new";
    public String imSearchSex = "전체";
    public String photoSearchSex = "";
    public String photoSearchOrder = "최신";
    public String photoSearchMode = "ALL";
    public String rankingSex = "";
    public String netType = "-1";

    public boolean isBlock = false;

    /**
     * Packed ARGB int whose alpha byte is 0xff, so it is fully opaque; textColor is opaque white
     * parsed from a hex string.
     */
    public int actionBarColor = 0xff24292c;
    public int textColor = Color.parseColor("#FFFFFF");


    public String channelId = "OF";
    public String channelName = "OF";
    public String channelDescription = "OF";
    public String channelGroup = "OF";

    public boolean isExtra = false;

    public int deviceWidth = 0;
    public int deviceHeight = 0;

    /**
     * Shared database manager; obtain it through instanceDBmanager so that only one instance is
     * built per application object.
     */
    public DBManager mDbManager;
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        TypefaceProvider.registerDefaultIconSets();
        // Must come before any PowerPreference read or write elsewhere, because the library is
        // initialized here with this application.
        PowerPreference.init(this);

        // The id comes from the device rather than from a login, so myUserId is set before any
        // activity can read it.
        DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(getApplicationContext());
        UUID uuid = deviceUuidFactory.getDeviceUuid();
        myUserId = uuid.toString();

        // Goes through the lazy getter, which builds the manager at this point because the field
        // is still null.
        mDbManager = instanceDBmanager();

        STRPACKAGENAME = getPackageName();

        // Initialize the Mobile Ads SDK on a background thread.
        new Thread(
                () -> {
                    // Running initialization off the main thread keeps startup from blocking on
                    // the SDK; the empty listener ignores the completion status.
                    MobileAds.initialize(SuperApplication.this, initializationStatus -> {});
                })
                .start();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Creates the manager on the first call and returns the same instance afterwards; it has no
     * synchronization, so concurrent first calls could each build one.
     */
    public DBManager instanceDBmanager(){
        if(mDbManager == null){
            mDbManager = new DBManager(this);
        }
        return mDbManager;
    }
}
