/*
 * Shows another member's profile screen from the member id in the launching intent. A Retrofit
 * request fetches that member's details, and a successful reply fills the toolbar title, picture,
 * name/sex/age line and like count. The one photo tab drives a ViewPager, and the pager's position
 * picks the report type passed to ReportWriteActivity. The message button opens
 * MessageSendActivity unless the viewer's stored sex equals the fetched one. The like button posts
 * through NaoJson, whose reply reaches handler as message code 100, and finish always hands a
 * result back to the caller.
 */
package com.weldeno.talk.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.weldeno.talk.BuildConfig;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.adapter.UserAllViewAdapter;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.nao.NaoService;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.ExceptionHandler;
import com.weldeno.talk.util.Util;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class UserAllViewActivity extends AppCompatActivity {
    private static final String DEBUG_TAG = "##UserAllViewActivity";
    private Context mContext;
    private SuperApplication superApp;
    /**
     * Set only by a successful profile reply, so both stay null until then; the report intent
     * passes user_name as it stands at click time.
     */
    public String user_name,user_gender;
    private ImageView user_all_view_profile_image = null;
    public LinearLayout user_warning_save=null,user_message_btn=null;
    private LinearLayout user_good_btn= null;
    private TextView user_profile_text = null;
    private TextView user_all_view_good= null;
    /**
     * user_id comes from the launching intent's "user_id" extra and keys the profile request,
     * picture path, report, message and like requests.
     */
    public String user_id ="", mode="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_all_view);
        mContext = this;
        superApp = ((SuperApplication) getApplicationContext());
        // Release builds mark the window secure, which blocks screenshots and display on
        // non-secure screens; other builds instead install ExceptionHandler as the default handler
        // for uncaught exceptions.
        if (BuildConfig.BUILD_TYPE.contains("release")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }else{
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        }

        // getExtras is dereferenced directly, so the launching intent must carry extras.
        Bundle extra = getIntent().getExtras();
        user_id = extra.getString("user_id");
        mode = extra.getString("mode");

        Toolbar toolbar = (Toolbar) findViewById(R.id.user_all_view_toolbar);
        toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        toolbar.setTitle("");
        /*toolbar ICON*/
        toolbar.showOverflowMenu();

        // Making the toolbar the action bar lets getSupportActionBar return it later; the
        // navigation click calls the overridden finish, so the caller still gets the result.
        setSupportActionBar(toolbar);
        /** ActionBar 의 기본 메뉴 (뒤로가기 버튼 DEFAULT : false)를 사용하려면 아래와 같이 하면 된다. */
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        user_all_view_profile_image = (ImageView) findViewById(R.id.user_all_view_profile_image);
        user_warning_save = (LinearLayout) findViewById(R.id.user_warning_save);
        user_message_btn = (LinearLayout) findViewById(R.id.user_message_btn);
        user_good_btn = (LinearLayout) findViewById(R.id.user_good_btn);
        user_profile_text = (TextView) findViewById(R.id.user_profile_text);

        user_all_view_good = (TextView) findViewById(R.id.user_all_view_good);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.user_all_view_tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText("포토"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.user_all_view_pager);
        // The adapter gets the tab count so pages match tabs, and the two listeners keep them in
        // step both ways: a swipe selects the tab, and a tab tap moves the pager.
        final PagerAdapter adapter = new UserAllViewAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        /*회원정보 가져오기*/
        getUserInfo(user_id);
        // The profile request above returns at once and its reply fills the views later on the
        // main thread, so the buttons set up below can be pressed before the name and sex are
        // known.
        viewPager.setCurrentItem(0);

        /*
            1. 페이지가 프로필 일때는 -> 프로필 신고
            2. 페이지가 포토 일때는 -> 포토 신고
         */
        user_warning_save.setOnClickListener(new View.OnClickListener() {
            Intent it;
            @Override
            public void onClick(View v) {
                DLog.d(DEBUG_TAG, "####user_warning_save onClick : " + viewPager.getCurrentItem());
                String memo_type = "프로필";
                // Position 0 reports the profile and position 1 the photo; with the pager at 0 the
                // memo type stays 프로필.
                if(viewPager.getCurrentItem() == 1){
                    memo_type = "포토";
                }
                it = new Intent(mContext, ReportWriteActivity.class);
                it.putExtra("to_user_id", user_id);
                it.putExtra("to_user_name", user_name);
                it.putExtra("memo_type", memo_type);
                startActivity(it);
            }
        });

        user_message_btn.setOnClickListener(new View.OnClickListener() {
            Intent it;
            @Override
            public void onClick(View v) {
                // Messaging is refused when the viewer's sex equals this profile's. user_gender
                // stays null until getUserInfo succeeds, and until then the button does nothing.
                if(user_gender == null) return;
                if(superApp.myUserSex.equals(user_gender)){
                    Toast.makeText(mContext, "같은 성별은 대화가 불가능 합니다!!",Toast.LENGTH_SHORT).show();
                }else {
                    it = new Intent(mContext, MessageSendActivity.class);
                    it.putExtra("to_user_id",user_id);
                    it.putExtra("to_user_name",user_name);
                    // Messages started from a profile always pass "0" as user_bbs_point.
                    it.putExtra("user_bbs_point","0");
                    mContext.startActivity(it);
                }
            }
        });

        user_good_btn.setOnClickListener(new View.OnClickListener() {
            Intent it;
            @Override
            public void onClick(View v) {
                DLog.d(DEBUG_TAG, "####user_good_btn onClick : " + viewPager.getCurrentItem());
                // Each tap sends a fresh like request; the server answers 02 for a repeat, which
                // handler turns into its own toast.
                setGood();
            }
        });
    }

    /**
     * Builds a new Retrofit client on each call, with the scalars converter ahead of Gson. It
     * sends {"clientPara":{"user_id":...}} as one string, and Retrofit delivers the reply to the
     * callback on the main thread.
     */
    private void getUserInfo(final String user_id){
        /*Retrofit 이용하여 패킷 전송 시작*/
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://talk-service.example/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        NaoService retrofitExService = retrofit.create(NaoService.class);

        /*json 데이타 셋팅*/
        JSONObject clientPara = new JSONObject();
        clientPara.put("user_id", user_id);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("clientPara", clientPara);

        /*json 데이타 전송*/
        retrofitExService.getUserInfo(jsonObject.toString()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A non-2xx status, an empty body or an isSuccess other than "01" leaves the
                // screen unchanged and shows no message. A closed screen takes no reply.
                if (isFinishing() || isDestroyed()) return;
                if(response.isSuccessful()){
                    JsonObject body = response.body();
                    if(body != null){
                        // The Gson body is turned back into text and parsed with json-simple so
                        // Result can be read as a map; each field below calls toString, so a
                        // missing key throws.
                        JSONObject jsonResult = (JSONObject) JSONValue.parse(String.valueOf(body));
                        JSONObject jsonResultDetail = (JSONObject) jsonResult.get("Result");

                        String isSuccess = jsonResultDetail.get("isSuccess").toString();

                        if ("01".equals(isSuccess)) {
                            user_name = jsonResultDetail.get("user_name").toString();
                            user_gender = jsonResultDetail.get("user_sex").toString();
                            String user_age = jsonResultDetail.get("user_age").toString();
                            String user_img = jsonResultDetail.get("user_img").toString();
                            String good_cnt = jsonResultDetail.get("good_cnt").toString();

                            getSupportActionBar().setTitle(Html.fromHtml("<small>" + user_name + "님 의 프로필</small>"));

                            /*프로필 사진이 없는 경우*/
                            if("".equals(user_img)){
                                if("여".equals(user_gender) ){
                                    Glide.with(mContext).load(R.drawable.woman).into(user_all_view_profile_image);
                                }else{
                                    Glide.with(mContext).load(R.drawable.man).into(user_all_view_profile_image);
                                }
                            }else{
                                // Otherwise the thumbnail path joins the member id with a thum_
                                // prefix and the trimmed file name. Disk and memory caching are
                                // both off, so each visit fetches the picture again, and a failed
                                // load shows the woman drawable.
                                String user_img_url = "https://talk-service.example/upload/talk/" + user_id + "/thum/thum_" + Util.trim(user_img);
                                Glide.with(mContext).load(user_img_url)
                                        .apply(RequestOptions.errorOf(R.drawable.woman))
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .skipMemoryCache(true)
                                        .into(user_all_view_profile_image);
                            }

                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                            //내용
                            String html_string = "<b><font color='#FFFFFF'>" + user_name + " " + user_gender + " " + user_age +"</font>";
                            Spanned htmlSpan = Html.fromHtml(html_string);
                            user_profile_text.setText(htmlSpan);

                            //공감 이미지 가져오기
                            Html.ImageGetter imageGetter = new Html.ImageGetter() {
                                @Override
                                public Drawable getDrawable(String source) {
                                    // Only the "good" source resolves, scaled to half its
                                    // intrinsic size: a 48x48 icon gets bounds 0,0,24,24. Any
                                    // other source returns null.
                                    if(source.equals("good")) {
                                        Drawable drawable = getResources().getDrawable(R.drawable.good);
                                        int w = (int) (drawable.getIntrinsicWidth() * 0.5);
                                        int h = (int) (drawable.getIntrinsicHeight() * 0.5);
                                        drawable.setBounds(0, 0, w, h);
                                        return drawable;
                                    }
                                    return null;
                                }
                            };
                            // The leading img tag is resolved through the getter above, so the
                            // count shows after the half-size good icon.
                            user_all_view_good.setText(Html.fromHtml(" <img src='good'/> " + good_cnt, imageGetter, null));
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Unlike a non-2xx or unsuccessful reply, a network or conversion failure does
                // show a toast.
                DLog.d(DEBUG_TAG, "@@@@@@onFailure");
                Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
            }
        });
        /*Retrofit 이용하여 패킷 전송 끝*/
    }

    /**
     * Built with no Looper argument, so it binds to the thread that constructs the activity. It
     * expects message what 100 carrying the like reply's JSON text in obj. isSuccess 01 means the
     * like was stored and 02 a repeat like; any other code, or a parse exception, gives an error
     * toast.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);
            if (msg.what == 100) {
                try {
                    String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                    if ("01".equals(isSuccess)) {
                        Toast.makeText(mContext, "좋아요~~", Toast.LENGTH_SHORT).show();
                    } else if("02".equals(isSuccess)){
                        Toast.makeText(mContext, "좋아요는 1회만 가능합니다!!", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(mContext, "등록 오류!!", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, "등록 에러!!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Posts this profile's id and the viewer's id from the application object. NaoJson gets
     * handler and the code 100 that handleMessage matches on; an exception while building the
     * request is only printed.
     */
    public void setGood() {
        try{
            //json 데이타 셋팅
            JSONObject jsonObject = new JSONObject();
            JSONObject clientPara = new JSONObject();

            //전송 URL 셋팅
            String url = "https://talk-service.example/" + "api/talk/updateGood.json";
            clientPara.put("user_id", this.user_id);
            clientPara.put("my_user_id", this.superApp.myUserId);

            //json 데이타 SET
            jsonObject.put("clientPara", clientPara);
            //json 데이타 전송
            new NaoJson(handler, url, this.mContext, false, 100).execute(jsonObject);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Writes result=out into the launching intent and returns it with RESULT_OK. Any close path
     * that calls finish, including the toolbar arrow, reports back this way.
     */
    @Override
    public void finish() {
        DLog.d(DEBUG_TAG,"#### finish");
        Intent intent = getIntent();
        intent.putExtra("result","out");
        setResult(RESULT_OK,intent);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
