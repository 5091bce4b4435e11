/*
 * Runs the main screen: a bottom bar swaps five content fragments into one container, a custom
 * action bar shows the tab title, and server calls keep points, badges, push topics and location
 * in sync. Replies arrive in two ways. NaoJson and Nao requests post their response text to the
 * shared handler under a what code, such as 100 for the token count and 800 for the talk list,
 * while the Retrofit calls handle replies in their own callbacks. onCreate wires the bar, topic
 * subscriptions, notice popups, a local broadcast receiver and location updates. onResume
 * refreshes points, badges, push extras in the current intent and the talk list, and results land
 * in SuperApplication fields and statics that other screens read.
 */
package com.weldeno.talk.view;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.weldeno.talk.MainActivity;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.fragment.ConfigFragment;
import com.weldeno.talk.fragment.GroupChatViewFragment;
import com.weldeno.talk.fragment.MessageFragment;
import com.weldeno.talk.fragment.MyGroupTalkFragment;
import com.weldeno.talk.fragment.NoticeFragment;
import com.weldeno.talk.nao.Nao;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.nao.NaoService;
import com.weldeno.talk.util.ActivityResultEvent;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.EventBus;
import com.weldeno.talk.util.ExceptionHandler;
import com.weldeno.talk.util.Util;
import com.preference.PowerPreference;
import com.preference.Preference;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.BottomBarTab;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class HomeActivity extends AppCompatActivity {
    private static final String DEBUG_TAG = "##HomeActivity";
    /**
     * Static reference set to this activity in onCreate so other code can reach the home screen;
     * it keeps pointing at the last created instance until another onCreate replaces it.
     */
    public static Context homeContext;
    private SuperApplication superApp = null;
    private String userImage = "";
    /**
     * The same object as this, set in onCreate; the handler and the callbacks cast it back to
     * HomeActivity or Activity to call methods and start activities for result.
     */
    private Context                 mContext;
    /**
     * A new instance is created each time the tab_365 or tab_vip tab is selected, while the
     * message, notice and config fragments below are created once and reused.
     */
    private GroupChatViewFragment groupChatViewFragment;
    private MessageFragment         messageFragment;
    private NoticeFragment noticeFragment;
    private ConfigFragment configFragment;
    private MyGroupTalkFragment     myGroupTalkFragment;
    /**
     * The latest transaction from onTabSelected; each selection begins and commits a new one, so
     * nothing is carried over between selections.
     */
    private FragmentTransaction transaction;
    /**
     * Index of the current tab, set by both tab listeners: 0 tab_365, 1 tab_vip, 2 message, 3
     * notice, 4 config.
     */
    private int        nowPosition = 0;
    /**
     * Set when a result with request code 5000 arrives; moveNotiMessage only logs it.
     */
    private boolean    goMessage = false;
    private Toolbar    toolbar;
    private ImageView  title_icon;
    private TextView   menu_text, connect_text;
    private Menu       menu;
    /**
     * Menu items whose titles updatePoint and updateStar change; both methods skip the update
     * while these are null.
     */
    private MenuItem   bedMenuPoint,bedMenuStar;
    /**
     * Set from getToken in onCreate and replaced inside the handler when the server reports the
     * token registered more than once.
     */
    private String     fcmKey;
    /**
     * Text shown in the action bar's app_title view; each tab listener sets it before building the
     * bold title.
     */
    private String     title = "";
    private Vibrator   vibrator;
    /**
     * The most recent fix taken from locationCallback.
     */
    private Location   mLocation;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest locationRequest;
    /**
     * True only when the GPS provider was enabled at onCreate; it is not re-checked later.
     */
    private boolean    gpsEnable = false;
    /**
     * Count from the home point reply, overwritten on every successful getHomePoint.
     */
    private String     user_cnt;
    private BottomBar bottomBar;
    /**
     * Sequence numbers of up to two notice popups, filled by getAppNotice and read again in
     * onActivityResult to open the second popup; entries start as null and keep their values
     * between calls.
     */
    private String[] popSeq = new String[2];

    /**
     * Created during field initialization on the main thread, so the no-argument constructor binds
     * it to the main looper and handleMessage may touch views and start activities. Each branch
     * matches the what code the request was created with, and msg.obj holds the raw JSON reply
     * text.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG,"handler : "+msg);

            // Reply to checkFcm. fcm_cnt is the server's count for this token: "2" is above 1, so
            // the token is deleted and a new one fetched, while "1" keeps the token. A non-numeric
            // value throws NumberFormatException, which the empty outer catch absorbs, and
            // updateFcm is then skipped as well.
            if(msg.what == 100) {  // fcmKey 데이터 처리
                try {
                    String fcm_cnt = Util.jsonParser(msg.obj.toString(),"Result","fcm_cnt");
                    if(Integer.parseInt(fcm_cnt) > 1){
                        try {
                            // Both calls complete asynchronously; the new token replaces fcmKey
                            // only inside the inner listener, and only after the delete succeeded.
                            FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(task -> {
                                if (task.isSuccessful()) {
                                    Log.d("FCM", "FCM instance ID deleted successfully.");
                                    // 새로운 토큰 받기
                                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(tokenTask -> {
                                        if (tokenTask.isSuccessful()) {
                                            fcmKey = Util.trim(tokenTask.getResult());
                                            Log.d(DEBUG_TAG,"handler fcmKey : " + fcmKey);
                                        } else {
                                            Log.w("FCM", "Failed to get new FCM token", tokenTask.getException());
                                        }
                                    });
                                } else {
                                    Log.w("FCM", "Failed to delete FCM instance ID", task.getException());
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // fcmKey was assigned before checkFcm was called, so this sends the token held
                    // at this moment together with the user id.
                    if(!"".equals(fcmKey)){
                        updateFcm();
                    }
                }catch (Exception e){
                }

            } else if(msg.what == 600){
                // Closes the screen with a hold and fade transition; the overridden finish below
                // also resets the search filters and unregisters the receiver.
                DLog.d(DEBUG_TAG,"600 ok : ");

                overridePendingTransition( R.anim.hold, R.anim.fade);
                finish();
            }
            else if(msg.what == 700){
                // Attendance reply; only isSuccess "01" is handled. point_save "Y1" reports added
                // points and re-requests point data, "Y2" reports the DAY_LIMIT_POINT threshold,
                // and "N" reports an earlier check. The first two toasts show only when myUserSex
                // is "남"; the "N" toast shows for everyone.
                String isSuccess = Util.jsonParser(msg.obj.toString(),"Result","isSuccess");
                if("01".equals(isSuccess)){
                    String point_save = Util.jsonParser(msg.obj.toString(),"Result","point_save");

                    if("Y1".equals(point_save)){
                        if("남".equals(superApp.myUserSex)) {
                            Toast.makeText(mContext, "출석 체크 포인트가 적립 되었습니다", Toast.LENGTH_SHORT).show();
                        }
                        ((HomeActivity)mContext).getHomePoint();
                    } else if("Y2".equals(point_save)){
                        if("남".equals(superApp.myUserSex)) {
                            Toast.makeText(mContext, "보유한 포인트가 "+SuperApplication.DAY_LIMIT_POINT+" 이하일때 적립 가능합니다", Toast.LENGTH_SHORT).show();
                        }
                    } else if("N".equals(point_save)){
                        Toast.makeText(mContext, "이미 출석 체크를 했습니다", Toast.LENGTH_SHORT).show();
                    }
                }
            }else if(msg.what == 800) { //마이 톡
                // Reply to getMyTalkList. For each talk in the result array, the badge for its
                // talk_code is refreshed and the FCM topic of the same name is unsubscribed and
                // then subscribed again; an empty array or a non-"01" isSuccess changes nothing.
                DLog.d(DEBUG_TAG, "400 ok : ");
                JSONObject jsonParse = (JSONObject) JSONValue.parse(msg.obj.toString());
                JSONObject jsonResult = (JSONObject) jsonParse.get("Result");
                String isSuccess = jsonResult.get("isSuccess").toString(); //01
                if ("01".equals(isSuccess)) {
                    JSONArray arrayResult = (JSONArray) jsonResult.get("result");
                    for (int i = 0; i < arrayResult.size(); i++) {
                        JSONObject jsonObj = (JSONObject) arrayResult.get(i);
                        DLog.d(DEBUG_TAG, "## talk_code : " + jsonObj.get("talk_code"));
                        DLog.d(DEBUG_TAG, "## user_id : " + jsonObj.get("user_id"));
                        DLog.d(DEBUG_TAG, "## admin_check : " + jsonObj.get("admin_check"));

                        // Util.trim turns the raw talk_code value into the topic name used for
                        // both topic calls below.
                        String topic = Util.trim(jsonObj.get("talk_code"));
                        DLog.d(DEBUG_TAG, "####topic : " + Util.trim(topic));
                        // Picks the tab_365 or tab_vip badge by code, as setGroupBadge shows, so
                        // every listed talk updates one of those two tabs.
                        setGroupBadge(jsonObj.get("talk_code") + "");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                DLog.d(DEBUG_TAG, "Topic unsubscribe successful");
                            } else {
                                DLog.d(DEBUG_TAG, "Topic unsubscribe failed : " + task.getException());
                            }
                        });
                        FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                DLog.d(DEBUG_TAG, "Topic subscription successful");
                            } else {
                                DLog.d(DEBUG_TAG, "Topic subscription failed : " + task.getException());
                            }
                        });
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.home);
        if (!"release".contains("release")) {
            Thread.setDefaultUncaughtExceptionHandler(
                    new ExceptionHandler(HomeActivity.this));
        }

        // Set before any request below, because the handler and the callbacks read mContext and
        // superApp.
        homeContext = this;
        mContext = this;
        superApp = (SuperApplication) getApplication();
        title = "원피트";
        // This request is asynchronous, so the topic choice just below uses the sex already held
        // in superApp, not the value this call may return.
        getHomePoint();

        // The plain channel topic is dropped and a sex-specific one is subscribed; with channelId
        // "abc", myUserSex "남" gives "abc_m" and any other value gives "abc_w".
        String topicString = superApp.channelId;

        FirebaseMessaging.getInstance().unsubscribeFromTopic(topicString);

        if("남".equals(superApp.myUserSex)) {
            topicString = topicString + "_m";
        } else {
            topicString = topicString + "_w";
        }

        FirebaseMessaging.getInstance().subscribeToTopic(topicString);

        // fcm token 업데이트
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    DLog.d(DEBUG_TAG,"getToken failed : " + task.getException());
                    return;
                }
                fcmKey = task.getResult();
                checkFcm();
                DLog.d(DEBUG_TAG,"token : " + fcmKey);
            }
        });


        toolbar = findViewById(R.id.toolbar);
        toolbar.showOverflowMenu();
        toolbar.setTitleTextColor(superApp.textColor);
        setSupportActionBar(toolbar);

        //상단의 뒤로가기 disable
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        //상단의 홈 아이콘 disable
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // Colors the action bar from superApp.actionBarColor, matching the title text color set
        // from superApp.textColor.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));

        // 진동 서비스 객체
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // 프래그먼트 생성
        noticeFragment         = new NoticeFragment();
        messageFragment        = new MessageFragment();
        configFragment = new ConfigFragment();
        myGroupTalkFragment    = new MyGroupTalkFragment();
        nowPosition = 0;

        menu_text = (TextView ) findViewById(R.id.app_title);

        bottomBar = (BottomBar) findViewById(R.id.bottomBar);
        // Each selection begins a transaction, replaces the container, records nowPosition and
        // title, then rebuilds the action bar and refreshes points. An id outside the five cases
        // leaves that transaction uncommitted and keeps the previous title.
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                /// 바텀 내브바가 선택될 때 이벤트 처리
                Bundle bundle = new Bundle();
                transaction = getSupportFragmentManager().beginTransaction();

                switch (tabId) {
                    case R.id.tab_365:
                        // tab_365 and tab_vip both show GroupChatViewFragment, each bound to its
                        // own talk code; moveNotiMessage, setGroupBadge and removeGroupBadge
                        // compare against the same codes, so they must change together.
                        groupChatViewFragment = GroupChatViewFragment.newInstance("PEONG_20241201181253_15");
                        // commit schedules the replace asynchronously, unlike the commitNow calls
                        // in replaceFragment.
                        transaction.replace(R.id.nav_host_fragment, groupChatViewFragment).commit();
                        nowPosition = 0;
                        title = "원피트";
                        break;
                    case R.id.tab_vip:
                        groupChatViewFragment = GroupChatViewFragment.newInstance("PEONG_20241201181502_7");
                        transaction.replace(R.id.nav_host_fragment, groupChatViewFragment).commit();
                        nowPosition = 1;
                        title = "VIP";
                        break;
                    case R.id.tab_message:
                        transaction.replace(R.id.nav_host_fragment, messageFragment).commit();
                        nowPosition = 2;
                        title = "쪽지";
                        break;
                    case R.id.tab_notice:
                        transaction.replace(R.id.nav_host_fragment, noticeFragment).commit();
                        nowPosition = 3;
                        title = "공지";
                        break;
                    case R.id.tab_config:
                        transaction.replace(R.id.nav_host_fragment, configFragment).commit();
                        nowPosition = 4;
                        title = "설정";
                        break;


                }

                // The custom view is inflated and installed only the first time; later calls reuse
                // it and just look up title_icon and connect_text again.
                if (getSupportActionBar() != null) {
                    // Create custom layout
                    LayoutInflater inflater = (LayoutInflater) getSupportActionBar()
                            .getThemedContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                    View mCustomView = getSupportActionBar().getCustomView();
                    if (mCustomView == null) {
                        mCustomView = inflater.inflate(R.layout.actionbar_custom_layout, null);
                        getSupportActionBar().setDisplayShowCustomEnabled(true);
                        getSupportActionBar().setCustomView(mCustomView);
                        getSupportActionBar().setTitle("");
                        getSupportActionBar().setDisplayShowHomeEnabled(true);
                    }

                    title_icon      = mCustomView.findViewById(R.id.title_icon);
                    connect_text    = mCustomView.findViewById(R.id.connect_text);
                }
                getHomePoint();


                // A bold span covers the whole title; for "VIP" it spans the range 0 to 3.
                SpannableString titleText = new SpannableString(title);
                titleText.setSpan(new StyleSpan(Typeface.BOLD), 0, titleText.length(), 0);

                menu_text.setText(titleText);
            }
        });
        // Reselecting tab_365, tab_vip or the notice tab only updates the title and points; the
        // message and config tabs go through replaceFragment, which forces their views to be
        // rebuilt.
        bottomBar.setOnTabReselectListener(new OnTabReselectListener() {
            @Override
            public void onTabReSelected(@IdRes int tabId) {
                DLog.d(DEBUG_TAG,"@@@@@@@@@@@@@@@@@");

                switch (tabId) {
                    case R.id.tab_365:
                        nowPosition = 0;
                        title = "원피트";
                        break;
                    case R.id.tab_vip:
                        nowPosition = 1;
                        title = "VIP";
                        break;
                    case R.id.tab_message:
                        replaceFragment(messageFragment);
                        nowPosition = 2;
                        title = "쪽지";
                        break;
                    case R.id.tab_notice:
                        nowPosition = 3;
                        title = "공지";
                        break;
                    case R.id.tab_config:
                        replaceFragment(configFragment);
                        nowPosition = 4;
                        title = "설정";
                        break;

                }

                if (getSupportActionBar() != null) {
                    // Create custom layout
                    LayoutInflater inflater = (LayoutInflater) getSupportActionBar()
                            .getThemedContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                    View mCustomView = getSupportActionBar().getCustomView();
                    if (mCustomView == null) {
                        mCustomView = inflater.inflate(R.layout.actionbar_custom_layout, null);
                        getSupportActionBar().setDisplayShowCustomEnabled(true);
                        getSupportActionBar().setCustomView(mCustomView);
                        getSupportActionBar().setTitle("");
                        getSupportActionBar().setDisplayShowHomeEnabled(true);
                    }

                    title_icon      = mCustomView.findViewById(R.id.title_icon);
                    connect_text    = mCustomView.findViewById(R.id.connect_text);
                }

                SpannableString titleText = new SpannableString(title);
                titleText.setSpan(new StyleSpan(Typeface.BOLD), 0, titleText.length(), 0);

                menu_text.setText(titleText);

                getHomePoint();
            }
        });

        // The first notice popup, if any, opens once this reply arrives.
        getAppNotice();

        // 브로드 케스트 리시버 등록
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("com.of.talk.RANDOM");
        intentfilter.addAction("com.of.talk.BADGE");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, intentfilter);


        // 현재 위치정보 가져오기
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        // myGpsYn becomes "Y" here; it becomes "N" further down only when location permission is
        // granted and GPS is off.
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            gpsEnable = true;
            superApp.myGpsYn = "Y";
        }
        DLog.d(DEBUG_TAG,"@@@@@@ gpsEnable : "+gpsEnable);

        // 위치정보 요청
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(120000L);
        locationRequest.setFastestInterval(120000L);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // title_icon is assigned only inside the tab listeners, so this line depends on the select
        // listener having already run for the initial tab; a tap selects position 0, the tab_365
        // tab.
        title_icon.setOnClickListener(v -> {
            bottomBar.selectTabAtPosition(0);
        });

        // Runs the advertising ID lookup off the main thread; the result is only logged.
        new GetAdvertisingIdTask().execute();

        // Without fine or coarse location permission onCreate ends here. Location updates and the
        // no-GPS coordinates below are then skipped.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        // Updates go to locationCallback on the current looper, the main one here, until onDestroy
        // removes them.
        mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());

        if(!gpsEnable){
            superApp.myGpsYn = "N";
            // Without GPS both coordinates become "100.000", are sent through getGeoData and
            // stored in preferences; the check skips all of this while superApp.myLat already
            // equals that value.
            if(!"100.000".equals(superApp.myLat)) { // 100.000 값 전달
                superApp.myLat = "100.000";
                superApp.myLng = "100.000";
                getGeoData(superApp.myLat, superApp.myLng);
                // 저장된 설정 데이터
                Preference defult = PowerPreference.getDefaultFile();
                defult.putString("myLat", superApp.myLat);
                defult.putString("myLng", superApp.myLng);
            }
        }
    }

    @Override
    public void onResume() {
        // Points, the message badge, push navigation and the talk list are refreshed on every
        // return to the screen; this is where extras delivered through onNewIntent get handled.
        super.onResume();
        DLog.d(DEBUG_TAG,"####onResume : "+nowPosition);
        // A missing user id opens MainActivity and finishes this screen; the refresh calls below
        // still run in that case.
        if("".equals(Util.trim(superApp.myUserId))) {
            Intent it = new Intent(mContext, MainActivity.class);
            mContext.startActivity(it);
            overridePendingTransition( R.anim.fade, R.anim.hold);
            ((Activity) mContext).finish();
        }
        getHomePoint();
        setBadge();
        moveNotiMessage(); // 메시지 푸시
        getMyTalkList();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DLog.d(DEBUG_TAG, "########## onNewIntent()");
        // Replacing the stored intent lets moveNotiMessage, which reads getIntent in the following
        // onResume, act on the extras of a push that reached the running activity.
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DLog.d(DEBUG_TAG,"#### HOME onActivityResult requestCode : "+requestCode);

        if(requestCode == 5000){
            goMessage = true;
        }

        // Every result is first posted on EventBus so fragments that started activities can
        // receive it; the request codes below are then handled here.
        EventBus.getInstance().post(ActivityResultEvent.create(requestCode, resultCode, data));
        super.onActivityResult(requestCode, resultCode, data);

        // Code 0 only reads and logs the result extra, and only when data is present.
        if ( requestCode == 0 && resultCode == RESULT_OK) {
            if ( data != null ) {
                String resultStr = data.getStringExtra("result");
                DLog.d(DEBUG_TAG,"#### HOME onActivityResult : "+resultStr);
            }
        } else if( requestCode == 100 && resultCode == RESULT_OK){
            DLog.d(DEBUG_TAG,"#### 포인트 충전 완료");
        } else if( requestCode == 9999 && resultCode == RESULT_OK){
            DLog.d(DEBUG_TAG,"#### 1번째 팝업창 종료");

            // Code 9999 means the first of two popups closed. A second popup for popSeq[1] opens
            // with code 8888 unless NoticePopupEndDay2 equals today's yyyy-MM-dd string. In this
            // class 9999 is requested only when two notices exist, so popSeq[1] has been filled
            // from that reply.
            if(!"".equals(popSeq[1])) {
                // 2번째 팝업창 체크
                String nowDay = Util.getCurrentDate("yyyy-MM-dd");
                String popDay = Util.trim(PowerPreference.getDefaultFile().getString("NoticePopupEndDay2"));

                DLog.d(DEBUG_TAG,"=======onActivityResult nowDay : "+nowDay);
                DLog.d(DEBUG_TAG,"=======onActivityResult popDay : "+popDay);

                if (!nowDay.equals(popDay)) {
                    Intent it = new Intent(mContext, NoticePopupActivity.class);
                    it.putExtra("seq", popSeq[1]);
                    it.putExtra("pop_num", "2");
                    ((Activity) mContext).startActivityForResult(it, 8888);
                    DLog.d(DEBUG_TAG,"=======seq : "+popSeq[1]);
                }
            }
        } else if( requestCode == 8888 && resultCode == RESULT_OK){
            DLog.d(DEBUG_TAG,"#### 마지막 팝업창 종료");
        } else if( requestCode == 7777 && resultCode == RESULT_OK){
        } else if( requestCode == 50000 && resultCode == RESULT_OK){
        } else if( requestCode == 60000 && resultCode == RESULT_OK){
        } else if( requestCode == 30000 && resultCode == RESULT_OK){
            // Codes 30000 and 90000 make myGroupTalkFragment reload its data.
            myGroupTalkFragment.dataRefresh();
        } else if( requestCode == 90000 && resultCode == RESULT_OK){
            myGroupTalkFragment.dataRefresh();
        }
        // Points are re-requested after every result, including codes with no branch above.
        getHomePoint();
    }

    @Override
    public void finish() {
        // The search settings held in superApp return to their initial values whenever this screen
        // finishes.
        superApp.searchSex = "";
        superApp.searchArea = "전체";
        superApp.searchOrder = "new";
        superApp.photoSearchSex = "";
        superApp.photoSearchOrder = "인기";
        superApp.photoSearchMode = "ALL";

        try{
            // The receiver is also unregistered in onDestroy; this call's IllegalArgumentException
            // is caught and ignored.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        }catch (IllegalArgumentException ignored){}
        // The mode extra is blanked so the stored intent cannot trigger push navigation again.
        if(getIntent().getExtras() != null){
            getIntent().removeExtra("mode");
            getIntent().putExtra("mode", "");
            getIntent().getExtras().clear();
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Stops location delivery so locationCallback no longer runs after the activity is gone.
        mFusedLocationClient.removeLocationUpdates(locationCallback);
        super.onDestroy();
    }

    /**
     *  fcm 토큰 등록 개수 확인
     */
    public void checkFcm() {
        // Asks the server how many times fcmKey is registered; NaoJson posts the reply to the
        // handler as what 100, where a count above 1 replaces the token before updateFcm is
        // called. Any exception while building or starting the request is printed and dropped.
        DLog.d(DEBUG_TAG,"## checkFcm : "+fcmKey);
        try {
            String URL = "";
            JSONObject jsonObject = new JSONObject();
            JSONObject clientPara = new JSONObject();

            URL = "https://chat-service.example/" + "api/talk/getFcmCnt.json";
            clientPara.put("fcm_token",fcmKey);
            jsonObject.put("clientPara", clientPara);

            NaoJson nao = new NaoJson(handler, URL,this,false, 100);
            nao.execute(jsonObject);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     *  update fcm 처리
     */
    public void updateFcm() {
        // Sends the token and user id as parameters through Nao, tagged 200; the handler has no
        // branch for 200, so that reply only reaches the log line at its start.
        String URL = "";
        HashMap<String, Object> nparams = new HashMap<String, Object>();

        URL = "https://chat-service.example/" + "api/talk/updateToken.do";
        nparams.put("fcm_token",fcmKey);
        nparams.put("user_id",superApp.myUserId);

        Nao nao = new Nao(handler, URL, this, 200);
        nao.execute(nparams);
    }

    // 마이 톡
    public void getMyTalkList(){ //마이 톡
        // The reply arrives in the handler as what 800, where each listed talk's badge and topic
        // subscription are refreshed; exceptions here are ignored.
        try {
            String URL = "";

            JSONObject jsonObject = new JSONObject();
            JSONObject clientPara = new JSONObject();

            URL = "https://chat-service.example/" + "api/talk/myTalkList.json";
            clientPara.put("user_id",superApp.myUserId);
            jsonObject.put("clientPara", clientPara);

            NaoJson nao = new NaoJson(handler, URL,this,false, 800);
            nao.execute(jsonObject);
        }catch (Exception ignored){
        }
    }

    /**
     * 배지 설정
     */
    public void setBadge(){
        // Shows the total message count from mDbManager on the message tab and keeps it in
        // superApp.iconBadgeCount; "3" shows a badge of 3, while "0" or a negative value removes
        // it. The count must be numeric, because NumberFormatException is not among the caught
        // types.
        try {
            String myCnt = superApp.mDbManager.getMessageAllCnt();
            superApp.iconBadgeCount = Integer.parseInt(myCnt);

            BottomBarTab nearby = bottomBar.getTabWithId(R.id.tab_message);
            nearby.setBadgeHidesWhenActive(false);
            nearby.setBadgeBackgroundColor(Color.parseColor("#6B66FF"));

            DLog.d(DEBUG_TAG,"########## setBadge : " + myCnt);

            if(Integer.parseInt(myCnt) <= 0){
                nearby.removeBadge();
            } else {
                nearby.setBadgeCount(Integer.parseInt(myCnt));
            }

            // Reads the tab's private field named badge by reflection and sets its text size to 10
            // sp; a missing field or a null badge view ends in a caught exception, and the size
            // stays as it was.
            Field badgeFieldDefinition = nearby.getClass().getDeclaredField("badge");
            badgeFieldDefinition.setAccessible(true);
            TextView badgeFieldView = (TextView) badgeFieldDefinition.get(nearby);
            badgeFieldView.setTextSize(10);
        } catch (NoSuchFieldException ignored) {
        } catch (NullPointerException ignored) {
        } catch (IllegalAccessException ignored) {
        }

    }

    /**
     * 배지 설정
     */
    public void setGroupBadge(String msgCode){
        // Counts unread group messages for one talk code through geGroupMessageCnt and stores the
        // value in superApp.iconGroupBadgeCount. The tab_365 code selects that tab; any other
        // code, including null or an unknown one, lands on tab_vip.
        try {
            String myCnt = superApp.mDbManager.geGroupMessageCnt(msgCode);
            superApp.iconGroupBadgeCount = Integer.parseInt(myCnt);

            BottomBarTab nearby;
            if("PEONG_20241201181253_15".equals(msgCode)) {
                nearby = bottomBar.getTabWithId(R.id.tab_365);
            } else {
                nearby = bottomBar.getTabWithId(R.id.tab_vip);
            }
            nearby.setBadgeHidesWhenActive(false);
            nearby.setBadgeBackgroundColor(Color.parseColor("#6B66FF"));

            DLog.d(DEBUG_TAG,"########## msgCode : " + msgCode);
            DLog.d(DEBUG_TAG,"########## setBadge : " + myCnt);

            if(Integer.parseInt(myCnt) <= 0){
                nearby.removeBadge();
            } else {
                nearby.setBadgeCount(Integer.parseInt(myCnt));
            }

            Field badgeFieldDefinition = nearby.getClass().getDeclaredField("badge");
            badgeFieldDefinition.setAccessible(true);
            TextView badgeFieldView = (TextView) badgeFieldDefinition.get(nearby);
            badgeFieldView.setTextSize(10);
        } catch (NoSuchFieldException ignored) {
        } catch (NullPointerException ignored) {
        } catch (IllegalAccessException ignored) {
        }
    }

    /**
     * 배지 제거
     */
    public void removeGroupBadge(String msgCode){
        try {
            BottomBarTab nearby;
            // The tab is chosen the same way as in setGroupBadge, so any code other than the
            // tab_365 one clears the tab_vip badge.
            if("PEONG_20241201181253_15".equals(msgCode)) {
                nearby = bottomBar.getTabWithId(R.id.tab_365);
                nearby.removeBadge();
            } else {
                nearby = bottomBar.getTabWithId(R.id.tab_vip);
                nearby.removeBadge();
            }

            Field badgeFieldDefinition = nearby.getClass().getDeclaredField("badge");
            badgeFieldDefinition.setAccessible(true);
            TextView badgeFieldView = (TextView) badgeFieldDefinition.get(nearby);
            badgeFieldView.setTextSize(10);
        } catch (NoSuchFieldException ignored) {
        } catch (NullPointerException ignored) {
        } catch (IllegalAccessException ignored) {
        }
    }


    /**
     *  업데이트 포인트
     */
    private void updatePoint(String point){
        // Calls made before the menu items are assigned leave the titles unchanged.
        if(bedMenuPoint != null){
            bedMenuPoint.setTitle(point);
        }
    }

    /**
     *  업데이트 스타
     */
    private void updateStar(String star_str){
        if(bedMenuStar != null){
            bedMenuStar.setTitle(star_str);
        }
    }

    /**
     *  Home 정보 읽기 포인트
     */
    public void getHomePoint() {
        // A new Retrofit client is built on each call. The scalars converter comes first, so the
        // String argument is sent as plain text, and Gson reads the reply into a JsonObject. The
        // body is the text of {"clientPara":{"user_id":...}}.
        DLog.d(DEBUG_TAG,"########## getHomePoint ===============================================");

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://chat-service.example/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        NaoService retrofitExService = retrofit.create(NaoService.class);

        JSONObject clientPara = new JSONObject();
        clientPara.put("user_id",superApp.myUserId);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("clientPara",clientPara);

        // enqueue runs the request asynchronously, and Retrofit on Android delivers the callback
        // on the main thread.
        retrofitExService.getHomePoint(jsonObject.toString()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (response.isSuccessful()) {

                    JsonObject body = response.body();

                    // 정보 전달처리
                    if (body != null) {
                        DLog.d(DEBUG_TAG,"======================================");

                        // The Gson object is turned back into text and parsed again with
                        // json-simple so the fields can be read as JSONObject entries.
                        JSONObject jsonParse = (JSONObject) JSONValue.parse(String.valueOf(body));
                        JSONObject jsonResult = (JSONObject) jsonParse.get("Result");

                        String isSuccess = jsonResult.get("isSuccess").toString(); //01
                        DLog.d(DEBUG_TAG,"=======isSuccess : "+isSuccess);

                        // Every key read below must be present, since toString on a missing one
                        // throws NullPointerException in the callback. All reads come before the
                        // writes to superApp and SuperApplication, so such a failure leaves those
                        // unchanged, though user_cnt and userImage may already hold new values.
                        if("01".equals(isSuccess)) {
                            String user_r = jsonResult.get("user_r").toString(); //0.4 회원등급
                            String user_point = jsonResult.get("user_point").toString(); //2000 포인트

                            user_cnt = jsonResult.get("user_cnt").toString(); // 방 참여 톡 개수

                            String talk_day_point = jsonResult.get("talk_day_point").toString(); // 톡방 입장시 포인트 추가
                            String day_login_point = jsonResult.get("day_login_point").toString(); // 로그인시 포인트 추가
                            String day_limit_point = jsonResult.get("day_limit_point").toString(); // 로그인 가능한 포인트
                            String talk_msg_out_point = jsonResult.get("talk_msg_out_point").toString(); // 쪽지
                            String cam_msg_out_point = jsonResult.get("cam_msg_out_point").toString();
                            String cam_in_user_point = jsonResult.get("cam_in_user_point").toString(); // 받은 별
                            String cam_out_start_point = jsonResult.get("cam_out_start_point").toString(); // 화상 시작 비용
                            String cam_out_user_point = jsonResult.get("cam_out_user_point").toString(); // 화상 1분 비용
                            String photo_seq = jsonResult.get("photo_seq").toString();
                            String user_sex = jsonResult.get("user_sex").toString();
                            String sms_auth = jsonResult.get("sms_auth").toString();
                            userImage = jsonResult.get("user_image").toString();
                            String user_memo = jsonResult.get("user_memo").toString();
                            String cam_out_best = jsonResult.get("cam_out_best").toString();
                            String cam_out_badge = jsonResult.get("cam_out_badge").toString();

                            String phone_msg_out_point = jsonResult.get("phone_msg_out_point").toString(); // 음성
                            String phone_out_start_point = jsonResult.get("phone_out_start_point").toString(); // 음성 시작 비용
                            String phone_out_user_point = jsonResult.get("phone_out_user_point").toString(); // 음성 1분 비용
                            String phone_in_user_point = jsonResult.get("phone_in_user_point").toString(); // 받은 하트

                            String group_20 = jsonResult.get("group_20").toString();
                            String group_30 = jsonResult.get("group_30").toString();
                            String group_50 = jsonResult.get("group_50").toString();
                            String group_in = jsonResult.get("group_in").toString();

                            superApp.myUserSex = user_sex;
                            superApp.myUserPoint = user_point;
                            superApp.myMemo = user_memo;

                            // The sex is written to preferences only when none is stored yet;
                            // later replies update superApp but not the stored value.
                            if("".equals(Util.trim(PowerPreference.getDefaultFile().getString("myUserSex")))) {
                                // 저장된 설정 데이터
                                Preference defult = PowerPreference.getDefaultFile();
                                defult.putString("myUserSex", user_sex);
                            }

                            // These static fields hold the point values other screens read; they
                            // change only after a successful reply.
                            SuperApplication.MY_POINT = user_point; // 포인트
                            SuperApplication.OUT_POINT = talk_msg_out_point; // 톡
                            SuperApplication.OUT_VC_POINT = cam_msg_out_point; // 화상 게릴라 톡
                            SuperApplication.IN_CAM_STAR = cam_in_user_point; // 화상 받은 별
                            SuperApplication.OUT_VC_START_POINT = cam_out_start_point; // 화상 시작 포인트
                            SuperApplication.OUT_VC_LIVE_POINT = cam_out_user_point; // 화상 1분 포인트

                            SuperApplication.TALK_DAY_POINT = talk_day_point; // 톡방 입장 비용
                            SuperApplication.DAY_LOGIN_POINT = day_login_point; // 로그인시 추가 금액
                            SuperApplication.DAY_LIMIT_POINT = day_limit_point; // 로그인 가능한 포인트
                            SuperApplication.MY_PHOTO_SEQ = photo_seq;
                            SuperApplication.MY_SMS_AUTH = sms_auth; // SMS 인증
                            SuperApplication.CAM_OUT_BEST = cam_out_best; // 추천 화상
                            SuperApplication.CAM_OUT_BADGE = cam_out_badge; // new

                            SuperApplication.OUT_PHONE_POINT = phone_msg_out_point;
                            SuperApplication.OUT_PHONE_START_POINT = phone_out_start_point;
                            SuperApplication.OUT_PHONE_LIVE_POINT = phone_out_user_point;
                            SuperApplication.IN_PHONE_STAR = phone_in_user_point;


                            SuperApplication.GROUP_20 = group_20;
                            SuperApplication.GROUP_30 = group_30;
                            SuperApplication.GROUP_50 = group_50;
                            SuperApplication.GROUP_IN = group_in;
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Failures are only logged; the previous values stay in place.
                DLog.d(DEBUG_TAG,"@@@@@@onFailure");
            }
        });
    }

    /**
     *  Home 프래그먼트 교체
     */
    public void replaceFragment(Fragment fragment) {
        // Replace and detach run in one immediate commit, then a second immediate commit attaches
        // the same fragment, so its view is destroyed and created again even when it was already
        // showing. Reordering is off in both so the operations run in the written order. commitNow
        // throws IllegalStateException if called after the state has been saved.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.nav_host_fragment, fragment);
        DLog.d(DEBUG_TAG, "##FragmentTransaction 1");
        ft.setReorderingAllowed(false);
        ft.detach(fragment).commitNow();
        fragmentManager.beginTransaction().setReorderingAllowed(false).attach(fragment).commitNow();
    }

    public void moveNotiMessage(){ // 메시지 푸시 확인
        // Push navigation is driven by the mode extra and gated by superApp.isExtra, which each
        // handled branch sets back to false so the same push acts only once. Tab positions are 0
        // tab_365, 1 tab_vip, 2 message and 3 notice.
        String mode = "";
        if(getIntent().getExtras() != null) {
            mode = getIntent().getExtras().getString("mode");
            DLog.d(DEBUG_TAG,"########## mode : " + mode);

            if ("TALK_NOTI".equals(mode)) { //mode : TALK_NOTI
                if (superApp.isExtra) {
                    // Selecting position 2 fires the tab listener, which places messageFragment
                    // and sets nowPosition to 2.
                    bottomBar.selectTabAtPosition(2);
                    // 갱신처리
                    if(nowPosition == 6){
                        messageFragment.getData();
                    }
                    getIntent().putExtra("mode", "");
                    superApp.isExtra = false;
                }
            } else if ("GROUP_TALK_NOTI".equals(mode)) { //mode : GROUP_TALK_NOTI
                if (superApp.isExtra) {
                    // A group push picks the tab by talk code: the tab_365 code selects position
                    // 0, the tab_vip code position 1, and any other code leaves the tab as it is.
                    String talk_code = getIntent().getExtras().getString("talk_code");
                    if ("PEONG_20241201181253_15".equals(talk_code)) {
                        bottomBar.selectTabAtPosition(0);
                    } else if ("PEONG_20241201181502_7".equals(talk_code)) {
                        bottomBar.selectTabAtPosition(1);
                    }

                    getIntent().putExtra("mode", "");
                    getIntent().putExtra("talk_code", "");
                    superApp.isExtra = false;
                }
            } else if ("MANAGER_NOTI".equals(mode)) { //mode : MANAGER_NOTI
                if (superApp.isExtra) {
                    // Manager notices place the notice fragment directly, without changing the
                    // selected bottom tab or nowPosition, then open NoticePushPopupActivity with
                    // the title and memo from the push.
                    replaceFragment(noticeFragment);

                    String title = getIntent().getExtras().getString("title");
                    String memo = getIntent().getExtras().getString("memo");

                    Intent i = new Intent(mContext, NoticePushPopupActivity.class);
                    i.putExtra("title", title);
                    i.putExtra("memo", memo);
                    i.putExtra("mode", mode);
                    mContext.startActivity(i);

                    getIntent().putExtra("mode", "");
                    getIntent().putExtra("memo", "");
                    getIntent().putExtra("title", "");
                    getIntent().removeExtra("memo");
                    getIntent().removeExtra("title");
                    getIntent().removeExtra("mode");
                    superApp.isExtra = false;
                }
            }  else if ("MANAGER_WRITE_NOTI".equals(mode)) { //mode : MANAGER_WRITE_NOTI
                if (superApp.isExtra) {
                    // Selecting position 3 goes through the tab listener, so the notice tab, title
                    // and nowPosition all change together.
                    bottomBar.selectTabAtPosition(3);

                    getIntent().putExtra("mode", "");
                    getIntent().putExtra("memo", "");
                    getIntent().putExtra("title", "");
                    getIntent().removeExtra("memo");
                    getIntent().removeExtra("title");
                    getIntent().removeExtra("mode");
                    superApp.isExtra = false;
                }
            } else {
                DLog.d(DEBUG_TAG,"########## goMessage : " + goMessage);
            }
            //기존 intent extra를 보존하면 로컬푸시를 받을 때마다 푸시 화면으로 이동하기 때문에 기존 intent extra 제거
            getIntent().removeExtra("mode");
            getIntent().putExtra("mode", "");
        }
    }

    /**
     * 팝업 공지사항 체크
     */
    public void getAppNotice() {
        // Sends the user id, an app type and the sex; the result array holds up to two popups
        // whose seq values are copied into popSeq in order.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://chat-service.example/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        NaoService retrofitExService = retrofit.create(NaoService.class);

        JSONObject clientPara = new JSONObject();
        clientPara.put("user_id",superApp.myUserId);
        clientPara.put("app_type", "OF");
        clientPara.put("gender",superApp.myUserSex);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("clientPara",clientPara);

        retrofitExService.getAppNotice(jsonObject.toString()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject body = response.body();
                    if (body != null) {

                        DLog.d(DEBUG_TAG,"getAppNotice ======================================");

                        JSONObject jsonParse = (JSONObject) JSONValue.parse(String.valueOf(body));
                        JSONObject jsonResult = (JSONObject) jsonParse.get("Result");

                        String isSuccess = jsonResult.get("isSuccess").toString();
                        DLog.d(DEBUG_TAG,"=======isSuccess : "+isSuccess);

                        if("01".equals(isSuccess)) {
                            JSONArray arrayResult = (JSONArray) jsonResult.get("result");
                            DLog.d(DEBUG_TAG,"=======isSuccess@@@@@@@@@@@@@ : "+arrayResult);
                            // With two entries the first popup opens with code 9999, so its close
                            // chains to the second popup in onActivityResult; with one entry it
                            // opens with 8888, which ends the chain; any other size shows nothing.
                            if( arrayResult.size() == 2 ) {
                                if (arrayResult.size() > 0) {
                                    for (int i = 0; i < arrayResult.size(); i++) {
                                        DLog.d(DEBUG_TAG,"=============================================");
                                        JSONObject jsonObj = (JSONObject) arrayResult.get(i);
                                        DLog.d(DEBUG_TAG, "## seq : " + jsonObj.get("seq"));
                                        popSeq[i] = Util.trim(jsonObj.get("seq"));
                                    }
                                }
                                // When the stored NoticePopupEndDay1 value equals today's
                                // yyyy-MM-dd string, the popup is skipped for that day; an empty
                                // stored value never matches, so the popup opens.
                                if( !"".equals(popSeq[0])) { // 1번째 팝업창 연결
                                    // 1번째 팝업창 체크
                                    String nowDay = Util.getCurrentDate("yyyy-MM-dd");
                                    String popDay = Util.trim(PowerPreference.getDefaultFile().getString("NoticePopupEndDay1"));

                                    DLog.d(DEBUG_TAG,"=======nowDay : "+nowDay);
                                    DLog.d(DEBUG_TAG,"=======popDay : "+popDay);

                                    if(!nowDay.equals(popDay)) {
                                        Intent it = new Intent(mContext, NoticePopupActivity.class);
                                        it.putExtra("seq", popSeq[0]);
                                        it.putExtra("pop_num", "1");
                                        ((Activity) mContext).startActivityForResult(it, 9999);
                                        DLog.d(DEBUG_TAG,"=======seq : "+popSeq[0]);
                                    }
                                }
                            } else if( arrayResult.size() == 1 ){
                                if (arrayResult.size() > 0) {
                                    for (int i = 0; i < arrayResult.size(); i++) {
                                        DLog.d(DEBUG_TAG,"=============================================");
                                        JSONObject jsonObj = (JSONObject) arrayResult.get(i);
                                        DLog.d(DEBUG_TAG, "## seq : " + jsonObj.get("seq"));
                                        popSeq[i] = Util.trim(jsonObj.get("seq"));
                                    }
                                    if( !"".equals(popSeq[0])) { // 1번째 팝업창 연결
                                        // 1번째 팝업창 체크
                                        String nowDay = Util.getCurrentDate("yyyy-MM-dd");
                                        String popDay = Util.trim(PowerPreference.getDefaultFile().getString("NoticePopupEndDay1"));

                                        DLog.d(DEBUG_TAG,"=======nowDay : "+nowDay);
                                        DLog.d(DEBUG_TAG,"=======popDay : "+popDay);

                                        if(!nowDay.equals(popDay)) {
                                            Intent it = new Intent(mContext, NoticePopupActivity.class);
                                            it.putExtra("seq", popSeq[0]);
                                            it.putExtra("pop_num", "1");
                                            ((Activity) mContext).startActivityForResult(it, 8888);
                                            DLog.d(DEBUG_TAG,"=======seq : "+popSeq[0]);
                                        }
                                    }
                                }

                            }else{
                                DLog.d(DEBUG_TAG,"popup no");

                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DLog.d(DEBUG_TAG,"@@@@@@onFailure");
            }
        });
    }

    /**
     * 위치 정보 서버 전달
     */
    public void getGeoData(String latitude, String longitude) {
        // Sends the user id and coordinates as a map; only the Gson converter is added since no
        // plain-text body is sent here. A successful reply only leads to a log line, and failures
        // are only logged.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://chat-service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        NaoService retrofitExService = retrofit.create(NaoService.class);

        HashMap<String, Object> msgMap = new HashMap<>();
        msgMap.put("user_id", superApp.myUserId);
        msgMap.put("latitude", latitude);
        msgMap.put("longitude", longitude);

        Call<JsonObject> response  = retrofitExService.getGeoData(msgMap);

        response.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject body = response.body();
                    if (body != null) {
                        JSONObject jsonParse = (JSONObject) JSONValue.parse(String.valueOf(body));
                        JSONObject jsonResult = (JSONObject) jsonParse.get("Result");
                        String isSuccess = jsonResult.get("isSuccess").toString(); //01
                        if ("01".equals(isSuccess)) {
                            DLog.d(DEBUG_TAG,"위치정보등록");
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DLog.d(DEBUG_TAG,"@@@@@@onFailure");
            }
        });
    }

    /**
     * 로케이션 콜백
     */
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // When a batch holds several fixes, only the last one is used; an empty batch changes
            // nothing.
            List<Location> locationList = locationResult.getLocations();

            if (locationList.size() > 0) {
                mLocation = locationList.get(locationList.size() - 1);

                String markerSnippet = "위도:" + String.valueOf(mLocation.getLatitude()) + " 경도:" + String.valueOf(mLocation.getLongitude());

                // The check below compares the coordinates as decimal strings, and sends when
                // latitude or longitude differs from the stored one.
                DLog.d(DEBUG_TAG,"onLocationResult : "+markerSnippet);

                // 위치 전달
                if(!superApp.myLat.equals(mLocation.getLatitude()+"") || !superApp.myLng.equals(mLocation.getLongitude()+"")) {

                    // For example, a stored "100.000" against a fix at latitude 37.5 differs, so
                    // "37.5" replaces it, is sent through getGeoData and saved; a later fix that
                    // prints the same strings for both values sends nothing.
                    superApp.myLat = mLocation.getLatitude() + "";
                    superApp.myLng = mLocation.getLongitude() + "";

                    getGeoData(superApp.myLat, superApp.myLng);

                    // 저장된 설정 데이터
                    Preference defult = PowerPreference.getDefaultFile();
                    defult.putString("myLat", superApp.myLat);
                    defult.putString("myLng", superApp.myLng);
                }
            }
        }
    };

    /**
     * 브로드 케스트 리시버 처리 부분
     */
    private BroadcastReceiver mMessageReceiver =  new BroadcastReceiver() {
        // Registered in onCreate for the RANDOM and BADGE actions. "BADGEUPDATE" refreshes the
        // message tab badge, "BADGEGROUPUPDATE" refreshes the group tab chosen by the msgCode
        // extra, and other msgType values are only logged.
        @Override
        public void onReceive(Context context, Intent intent) {
            DLog.d(DEBUG_TAG,"## mMessageReceiver : "+intent);
            //전달 받은 데이터 처리 하는 부분
            String msgText = intent.getStringExtra("msgText");
            String msgType = intent.getStringExtra("msgType");
            DLog.d(DEBUG_TAG,"## msgText : "+msgText);
            DLog.d(DEBUG_TAG,"## msgType : "+msgType);

            if("BADGEUPDATE".equals(msgType)){ // 배지 업데이트
                setBadge();
            }else if("BADGEGROUPUPDATE".equals(msgType)){ // 배지 업데이트
                String msgCode = intent.getStringExtra("msgCode");
                DLog.d(DEBUG_TAG,"##msgCode : "+msgCode);
                setGroupBadge(msgCode);
            }
        }
    };

    // 광고 id
    private class GetAdvertisingIdTask extends AsyncTask<Void, Void, String> {
        /**
         * getAdvertisingIdInfo blocks and throws if called on the main thread, so it runs in
         * doInBackground; any exception is logged and leaves adId null.
         */
        @Override
        protected String doInBackground(Void... voids) {
            String adId = null;
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(HomeActivity.this.getApplicationContext());
                adId = adInfo.getId();
            } catch (Exception e) {
                Log.e(DEBUG_TAG, "Error getting advertising ID", e);
            }
            return adId;
        }

        @Override
        protected void onPostExecute(String adId) {
            // The ID is only logged; nothing else in this class uses it.
            if (adId != null) {
                Log.d(DEBUG_TAG, "Advertising ID: " + adId);
            } else {
                Log.d(DEBUG_TAG, "Failed to retrieve Advertising ID");
            }
        }
    }
}
