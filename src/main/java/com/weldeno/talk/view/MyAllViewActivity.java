/*
 * Shows the signed-in user's profile for editing and lets them replace the profile photo. onCreate
 * takes the user id from the application object, protects the window, sets up a toolbar whose back
 * arrow closes the screen, and wires a one-tab pager, then requests the user's info from the
 * server to fill the photo and the name line. Tapping the edit button opens an image picker; the
 * chosen image is passed with a path in app-private storage to Util.resizeImageSave and sent to
 * the server through NaoFile, which is given the handler field. When the handler gets a success
 * code, it fetches the user info again so the new photo shows. finish sets a result only for one
 * calling package, and activity results are re-posted on the EventBus.
 */
package com.weldeno.talk.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.adapter.MyAllViewAdapter;
import com.weldeno.talk.nao.NaoFile;
import com.weldeno.talk.nao.NaoService;
import com.weldeno.talk.util.ActivityResultEvent;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.EventBus;
import com.weldeno.talk.util.Util;

import gun0912.tedimagepicker.builder.TedImagePicker;
import gun0912.tedimagepicker.builder.listener.OnSelectedListener;

import java.io.File;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class MyAllViewActivity extends AppCompatActivity {
    private static final String DEBUG_TAG = "##MyAllViewActivity";

    private Context mContext;      // Context
    private SuperApplication superApp;

    private String user_gender;
    private String user_name;
    private ImageView user_all_view_profile_image = null;
    private ImageView profile_image_edit_btn = null;
    private TextView user_profile_text = null;
    private TextView profile_view_image_yn = null;

    /**
     * Copied from superApp.myUserId in onCreate; used for the first profile fetch and for the
     * fetch after a successful upload.
     */
    public String user_id = "";

    /**
     * Holds the index of the last tab selected by the user; starts at 0, the only tab.
     */
    private int nowPosition = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_all_view);

        mContext = this;
        superApp = (SuperApplication)getApplicationContext();

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);    //스크린 캡쳐 방지

        //유저아이디 세팅
        user_id = superApp.myUserId;

        //상단 툴바 세팅
        Toolbar toolbar = findViewById(R.id.my_all_view_toolbar);
        toolbar.setTitleTextColor(Color.parseColor("#FFFFFF"));
        toolbar.setTitle("프로필 수정");
        toolbar.showOverflowMenu();
        setSupportActionBar(toolbar);
        // getSupportActionBar is not null here because setSupportActionBar ran on the line before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the overridden finish below, so leaving by the back arrow may also
                // set a result for the caller.
                finish();
            }
        });

        user_all_view_profile_image = findViewById(R.id.my_all_view_profile_image);

        //프로필 텍스트
        user_profile_text = findViewById(R.id.my_profile_text);

        //프로필 이미지 없음 표시 문구
        profile_view_image_yn = findViewById(R.id.profile_view_image_yn);

        //프로필 이미지 편집버튼
        profile_image_edit_btn = findViewById(R.id.profile_image_edit_btn);

        nowPosition = 0;

        //탭 선언
        TabLayout tabLayout = findViewById(R.id.my_all_view_tab_layout);

        //탭 생성
        tabLayout.addTab(tabLayout.newTab().setText("상세프로필"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        //PagerAdapter
        final ViewPager viewPager = findViewById(R.id.my_all_view_pager);
        // The adapter gets tabLayout.getTabCount(), which is 1 after the single addTab above.
        final PagerAdapter adapter = new MyAllViewAdapter(getSupportFragmentManager(), tabLayout.getTabCount());

        //PagerAdapter 세팅
        viewPager.setAdapter(adapter);
        // With the tab listener below, this links both sides: a swipe in the pager selects the
        // matching tab, and a tap on a tab moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        //탭 리스너
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                DLog.d(DEBUG_TAG, "========================tab.getPosition() : "+tab.getPosition());
                nowPosition = tab.getPosition();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        //프로필 편집버튼 클릭리스너
        profile_image_edit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.d(DEBUG_TAG, "## OnClick profile_image_edit_btn");

                // The picker returns one chosen Uri to onSelected; the resize and upload all run
                // inside that callback.
                TedImagePicker.with(mContext)
                        .start(new OnSelectedListener() {
                            @Override
                            public void onSelected(Uri uri1) {
                                //이미지 저장path 설정 및 resize
                                DLog.d(DEBUG_TAG, "#### TedImagePicker uri1 : " + uri1);

                                // getFilesDir is the app's private internal storage, so the
                                // resized copy needs no storage permission.
                                File fileFile = getFilesDir();
                                String getFile = fileFile.getPath();

                                DLog.d(DEBUG_TAG, "#### TedBottomPicker getFile : "+getFile);

                                // The name is "JPEG_", then the current time in the given pattern,
                                // then ".jpg", so a new pick normally writes a new file instead of
                                // overwriting an older one.
                                String imageFileName = "JPEG_" + Util.getCurrentDate("yyyyMMddHHmmssS")+ ".jpg";
                                String newFilePath = getFile + "/" + imageFileName;

                                Util.resizeImageSave(mContext, uri1, 400, newFilePath);

                                DLog.d(DEBUG_TAG, "#### TedBottomPicker newFilePath : " + newFilePath);

                                //서버에 이미지 업로드
                                String server_url = "https://talk-server.example/" + "/api/talk/updateUserPhoto.do";
                                // The map carries the user id and the local path of the resized
                                // file to NaoFile.
                                HashMap imgInfo = new HashMap();

                                imgInfo.put("user_id", superApp.myUserId);
                                imgInfo.put("user_file", newFilePath);

                                // The handler below only acts on messages whose what is 100, the
                                // same value passed here, so the two numbers must stay equal.
                                NaoFile naoFile = new NaoFile(handler, server_url, mContext, true, 100);

                                naoFile.execute(imgInfo);
                            }
                        });
            }
        });

        // The request is asynchronous, so the photo and text fill in after onCreate returns.
        getUserInfo(user_id);
    }

    /**
     * A Handler built without a Looper binds to the thread that creates it; as a field initializer
     * this runs on the main thread, so handleMessage can show Toasts and start getUserInfo.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);

            if (msg.what == 100) {
                try {
                    // A null msg.obj or any exception thrown while parsing goes to the catch and
                    // shows the second toast.
                    String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");

                    // "01" is the server's success code; any other value, including null, shows
                    // the first toast.
                    if ("01".equals(isSuccess)) {
                        getUserInfo(user_id);
                    } else {
                        Toast.makeText(mContext, "등록 오류!!", Toast.LENGTH_SHORT).show();
                    }
                }catch(Exception e) {
                    Toast.makeText(mContext, "등록 에러!!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Builds a new Retrofit client on every call. The scalars converter is listed before Gson, so
     * String values are handled as plain text and not JSON-encoded, while the JsonObject response
     * is parsed by Gson.
     */
    private void getUserInfo(String user_id) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://talk-server.example/") //서버주소
                .addConverterFactory(ScalarsConverterFactory.create())//scalars converterfactory 생성
                .addConverterFactory(GsonConverterFactory.create())//gson 라이브러리라 gson converterfactory 생성
                .build();

        NaoService retrofitExService = retrofit.create(NaoService.class);

        JSONObject clientPara = new JSONObject();

        clientPara.put("user_id", user_id);

        JSONObject jsonObject = new JSONObject();
        // The request body is {"clientPara":{"user_id":"<id>"}}, sent as the string form of this
        // object.
        jsonObject.put("clientPara", clientPara);

        Call<JsonObject> call = retrofitExService.getUserInfo(jsonObject.toString());

        // On Android, Retrofit runs these callbacks on the main thread, so the views can be
        // changed directly.
        call.enqueue(new retrofit2.Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful()) {
                    JsonObject main = response.body();

                    if(main != null) {
                        DLog.d(DEBUG_TAG, "======================================");

                        // Turns the Gson tree back into text and parses it again with json-simple.
                        // The reply must hold a Result object with isSuccess and, when that is
                        // "01", the user_name, user_sex, user_age and user_img keys read below.
                        JSONObject userInfo = (JSONObject) JSONValue.parse(String.valueOf(main));
                        JSONObject mainInfo = (JSONObject) userInfo.get("Result");

                        String isSuccess = mainInfo.get("isSuccess").toString();

                        if("01".equals(isSuccess)) {
                            user_name = mainInfo.get("user_name").toString();
                            user_gender = mainInfo.get("user_sex").toString();
                            String user_age = mainInfo.get("user_age").toString();
                            String user_img = mainInfo.get("user_img").toString();

                            DLog.d(DEBUG_TAG, "=============user_img : "+user_img);

                            // An empty user_img means there is no photo: the no-image notice is
                            // shown and a placeholder is picked by gender.
                            if("".equals(user_img)) {
                                profile_view_image_yn.setVisibility(View.VISIBLE);

                                // Only the exact value "여" selects the woman drawable; any other
                                // value, including an empty one, gets the man drawable.
                                if("여".equals(user_gender)) {
                                    Glide.with(mContext).load(R.drawable.woman).into(user_all_view_profile_image);
                                }
                                else {
                                    Glide.with(mContext).load(R.drawable.man).into(user_all_view_profile_image);
                                }
                            }
                            else {
                                profile_view_image_yn.setVisibility(View.GONE);

                                // The path is upload/talk/, then the user id passed to this
                                // method, then /thum/thum_, then the trimmed file name. For user
                                // id abc the path starts upload/talk/abc/thum/thum_.
                                final String user_img_url = "https://talk-server.example/upload/talk/" + user_id+"/thum/thum_"+Util.trim(user_img);

                                // If the thumbnail fails to load, the woman drawable is shown
                                // whatever the gender.
                                Glide.with(mContext).load(user_img_url)
                                        .apply(RequestOptions.errorOf(R.drawable.woman))
                                        .into(user_all_view_profile_image);
                            }

                            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                            String html_string = "";

                            // The name and age are white; the gender is orange for "여" and purple
                            // for any other value. The whole line is bold.
                            if("여".equals(user_gender)) {
                                html_string = "<b><font color='#FFFFFF'>"+user_name+", "+user_age+", </font><font color='#FF7012'>"+user_gender+"</font><b/>";
                            }
                            else {
                                html_string = "<b><font color='#FFFFFF'>"+user_name+", "+user_age+", </font><font color='#8041D9'>"+user_gender+"</font><b/>";
                            }

                            Spanned htmlSpan = Html.fromHtml(html_string);
                            user_profile_text.setText(htmlSpan);

                            // Returns R.drawable.good at half its intrinsic size for the source
                            // "good", and null for every other source. The int cast truncates, so
                            // a 25 by 25 drawable is bounded at 12 by 12.
                            Html.ImageGetter imageGetter = new Html.ImageGetter() {
                                public Drawable getDrawable(String source) {
                                    if(source.equals("good")) {
                                        Drawable d = getResources().getDrawable(R.drawable.good);

                                        int imageWidth = (int) (d.getIntrinsicWidth() * 0.5);
                                        int imageHeight = (int) (d.getIntrinsicHeight() * 0.5);

                                        d.setBounds(0, 0, imageWidth, imageHeight);
                                        return d;
                                    }
                                    else {
                                        return null;
                                    }
                                }
                            };
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A failed request is only logged; the views keep what they were showing before.
                DLog.d(DEBUG_TAG, "@@@@@@onFailure");
            }
        });
    }

    @Override
    public void finish() {
        DLog.d(DEBUG_TAG, "#### finish");
        // A result is set only when this activity was started for a result and the caller's
        // package equals the fixed name. In every other case nothing is set, and the caller
        // receives the default RESULT_CANCELED.
        if(getCallingActivity() == null || !getCallingActivity().getPackageName().equals("com.honey.talk")) {
            ;
        }
        else{
            // The intent that started this activity is reused as the result data, with the extra
            // "result" set to "talk_save".
            Intent intent = getIntent();
            intent.putExtra("result", "talk_save");

            setResult(RESULT_OK, intent);
        }

        // setResult has to come before super.finish, or the caller would not receive it.
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result delivered here is posted on the EventBus singleton before the
        // default handling runs.
        EventBus.getInstance().post(ActivityResultEvent.create(requestCode, resultCode, data));
        super.onActivityResult(requestCode, resultCode, data);
    }
}
