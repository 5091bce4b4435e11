/*
 * Shows the form for opening a new group talk, checks it, and sends it to the server. onCreate
 * sets up the toolbar, the buttons and two drop-downs whose listeners keep the chosen gender and
 * head count in talk_user_gender_txt and talk_user_cnt_txt, then asks the server for the user's
 * point balance. Both server replies come back through handler: what 100 carries the balance and
 * what 200 carries the write result. The photo button saves a resized copy of the picked image
 * under the app's files directory and records its path in newFilePath. The confirm button checks
 * the four inputs in turn, and writeTalk then picks the file-upload endpoint or the plain endpoint
 * depending on whether a photo path is present.
 */
package com.weldeno.talk.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapDropDown;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.nao.Nao;
import com.weldeno.talk.nao.NaoFile;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;

import gun0912.tedimagepicker.builder.TedImagePicker;
import gun0912.tedimagepicker.builder.listener.OnSelectedListener;

import java.io.File;
import java.util.HashMap;
import java.util.Random;

import org.json.simple.JSONObject;

public class GroupTalkWriteActivity extends AppCompatActivity implements View.OnClickListener {
    /** The Constant DEBUG_TAG. */
    private static final String DEBUG_TAG = "##GroupTalkWriteActivity";
    private SuperApplication superApp;
    private Context mContext;
    private EditText talk_title_str;
    private EditText talk_contents_str;
    private BootstrapDropDown talk_user_gender;
    /**
     * Empty means no gender is chosen; the confirm check rejects an empty value, and picking the
     * placeholder entry sets it back to empty.
     */
    private String talk_user_gender_txt = "";
    private BootstrapDropDown talk_user_cnt;
    /**
     * Works the same way as the gender text, for the head count; its value also chooses which
     * point price the notice shows.
     */
    private String talk_user_cnt_txt = "";
    private LinearLayout talk_photo_area;
    private ImageView talk_photo;
    /**
     * Set only by the photo picker callback; writeTalk checks it to choose between the file-upload
     * request and the plain request.
     */
    private String newFilePath;
    private TextView group_point_notice;
    /**
     * Starts as "0" and is reset to "0" whenever the balance reply does not report "01".
     */
    private String point = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DLog.d(DEBUG_TAG, "#####onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_talk_write);

        superApp = (SuperApplication) getApplicationContext();
        mContext = GroupTalkWriteActivity.this;

        Toolbar toolbar = findViewById(R.id.talk_write_toolbar);

        toolbar.setTitleTextColor(superApp.textColor);
        toolbar.setTitle("소모임 등록");
        toolbar.showOverflowMenu();
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar above, so these
        // two calls must stay below it.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        talk_title_str = findViewById(R.id.talk_title_str);
        talk_contents_str = findViewById(R.id.talk_contents_str);
        talk_photo_area = findViewById(R.id.talk_photo_area);
        talk_photo = findViewById(R.id.talk_photo);
        group_point_notice = findViewById(R.id.group_point_notice);

        BootstrapButton talk_no_button = findViewById(R.id.talk_no_button);
        BootstrapButton talk_photo_button = findViewById(R.id.talk_photo_button);
        BootstrapButton talk_yes_button = findViewById(R.id.talk_yes_button);

        talk_no_button.setOnClickListener(this);
        talk_photo_button.setOnClickListener(this);
        talk_yes_button.setOnClickListener(this);

        // The listener uses the item id as an index into this same resource array, so the
        // drop-down entries and the array must stay in the same order.
        final String[] genderArr = getResources().getStringArray(R.array.talk_gender);
        talk_user_gender = findViewById(R.id.talk_user_gender);
        talk_user_gender.setOnDropDownItemClickListener(new BootstrapDropDown.OnDropDownItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View v, int id) {
                DLog.d(DEBUG_TAG, "gender onItemClick : " + genderArr[id]);
                talk_user_gender.setText(genderArr[id]);
                // Choosing the placeholder label clears the stored value, so validation rejects it
                // again.
                if("참여성별".equals(genderArr[id])) {
                    talk_user_gender_txt = "";
                } else {
                    talk_user_gender_txt = genderArr[id];
                }
            }
        });

        // No count is chosen yet, so a "남" user first sees the 20-person price; any other user
        // sees the free notice.
        if("남".equals(superApp.myUserSex)) {
            group_point_notice.setText("*소모임 개설 20인은 " + SuperApplication.GROUP_20 + "Point 입니다");
        } else {
            group_point_notice.setText("*소모임 개설 여성은 무료 입니다");
        }

        final String[] cntArr = getResources().getStringArray(R.array.talk_yser_cnt);
        talk_user_cnt = findViewById(R.id.talk_user_cnt);
        talk_user_cnt.setOnDropDownItemClickListener(new BootstrapDropDown.OnDropDownItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View v, int id) {
                DLog.d(DEBUG_TAG, "cnt onItemClick : " + cntArr[id]);
                talk_user_cnt.setText(cntArr[id]);
                if("참여인원".equals(cntArr[id])) {
                    talk_user_cnt_txt = "";
                } else {
                    talk_user_cnt_txt = cntArr[id];
                    // The notice follows the count: a "남" user who picks "30" sees GROUP_30, and a
                    // count other than 20, 30 or 50 leaves the earlier text unchanged.
                    if("남".equals(superApp.myUserSex)) {
                        if ("20".equals(talk_user_cnt_txt)) {
                            group_point_notice.setText("*소모임 개설 20인은 " + SuperApplication.GROUP_20 + "Point 입니다");
                        } else if ("30".equals(talk_user_cnt_txt)) {
                            group_point_notice.setText("*소모임 개설 30인은 " + SuperApplication.GROUP_30 + "Point 입니다");
                        } else if ("50".equals(talk_user_cnt_txt)) {
                            group_point_notice.setText("*소모임 개설 50인은 " + SuperApplication.GROUP_50 + "Point 입니다");
                        }
                    } else {
                        group_point_notice.setText("*소모임 개설 여성은 무료 입니다");
                    }
                }
            }
        });

        // Runs after every view exists; the balance arrives later in handler under what 100.
        getPoint();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.talk_no_button:
                // The exit animation is set right before finish so it applies to this close.
                overridePendingTransition(R.anim.hold, R.anim.fade);
                finish();
                break;
            case R.id.talk_photo_button:
                TedImagePicker.with(this).start(new OnSelectedListener() {
                    @Override
                    public void onSelected(Uri uri1) {
                        DLog.d(DEBUG_TAG, "#### TedBottomPicker uri1 : " + uri1);

                        File filesDir = getFilesDir();
                        String getFile = filesDir.getPath();

                        DLog.d(DEBUG_TAG, "#### TedBottomPicker getFile : " + getFile);

                        // The name includes the current timestamp, so a later pick writes a new
                        // file instead of overwriting the earlier one.
                        String imageFileName = "theme_" + Util.getCurrentDate("yyyyMMddHHmmssS") + ".jpg";
                        newFilePath = getFile + "/" + imageFileName;

                        // Writes the resized copy to newFilePath; the preview below and the later
                        // upload both use that copy, not the picked URI.
                        Util.resizeImageSave(mContext, uri1, 400, newFilePath);

                        DLog.d(DEBUG_TAG, "#### TedBottomPicker newFilePath : " + newFilePath);

                        talk_photo_area.setVisibility(View.VISIBLE);

                        // Crops to the view's bounds first, then rounds the corners with a 20 px
                        // radius.
                        MultiTransformation multiOption = new MultiTransformation(new CenterCrop(), new RoundedCorners(20));

                        Glide.with(mContext)
                                .load(newFilePath)
                                .apply(RequestOptions.errorOf(R.drawable.woman))
                                .apply(RequestOptions.bitmapTransform(multiOption))
                                .into(talk_photo);
                    }
                });

                break;
            case R.id.talk_yes_button:
                // Trimming means input made only of spaces counts as empty.
                String talk_title = Util.trim(talk_title_str.getText().toString());
                String talk_contents = Util.trim(talk_contents_str.getText().toString());

                // Only the first failing check shows a toast; for example, a filled title and body
                // with the gender still on the placeholder gives the gender toast.
                if("".equals(talk_title)) {
                    Toast.makeText(mContext, "제목을 입력 하세요", Toast.LENGTH_SHORT).show();
                } else if("".equals(talk_contents)) {
                    Toast.makeText(mContext, "내용을 입력 하세요", Toast.LENGTH_SHORT).show();
                } else if("".equals(talk_user_gender_txt)) {
                    Toast.makeText(mContext, "참여성별을 선택 하세요", Toast.LENGTH_SHORT).show();
                } else if("".equals(talk_user_cnt_txt)) {
                    Toast.makeText(mContext, "참여인원을 선택 하세요", Toast.LENGTH_SHORT).show();
                } else {
                    DLog.d(DEBUG_TAG, "#### writeTheme");
                    if("남".equals(superApp.myUserSex)) {
                        writeTalk(talk_title, talk_contents);
                    } else {
                        writeTalk(talk_title, talk_contents);
                    }
                }
                break;
        }
    }

    /**
     * Builds {"clientPara":{"user_id":...}} and sends it with request code 100; if an exception is
     * thrown it is only logged, and point keeps its current value.
     */
    private void getPoint() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject clientPara = new JSONObject();

            String url = "https://talk.example/" + "api/talk/getPoint.json";
            clientPara.put("user_id", superApp.myUserId);
            jsonObject.put("clientPara", clientPara);

            new NaoJson(handler, url, mContext, true, 100).execute(jsonObject);
        } catch (Exception e) {
            DLog.d(DEBUG_TAG, "error : " + e.getMessage());

        }
    }

    /**
     * Created with the no-argument constructor while the field is initialised, so it runs on the
     * thread that builds the activity; it sorts replies by the request code passed to each
     * request.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);
            if (msg.what == 100) {
                // Only "01" makes it read the point field; any other result falls back to "0".
                String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                if("01".equals(isSuccess)) {
                    point = Util.jsonParser(msg.obj.toString(), "Result", "point");
                } else {
                    point = "0";
                }
                DLog.d(DEBUG_TAG, "point : " + point);
            } else if(msg.what == 200) {
                String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");

                // Only "00" keeps the form open; any other isSuccess value shows the toast and
                // closes the screen.
                if (!"00".equals(isSuccess)) {
                    Toast.makeText(mContext, "등록완료", Toast.LENGTH_SHORT).show();

                    // A result is set only when the caller's package equals STRPACKAGENAME; the
                    // launching intent is returned with "result"="write_ok".
                    String packageName = getCallingActivity().getPackageName();
                    if (packageName.equals(SuperApplication.STRPACKAGENAME)) {
                        Intent intent = getIntent();
                        intent.putExtra("result", "write_ok");
                        setResult(Activity.RESULT_OK, intent);
                    }
                    finish();
                }
            }
        }
    };

    /**
     * Sends the form as a map under request code 200 and builds the talk code from the current
     * time to the second plus a random number from 0 to 49, for example TALK_<14 digits>_37.
     */
    public void writeTalk(String talk_title, String talk_contents) {
        String url = "https://talk.example/" + "api/talk/groupTalkWrite.do";
        HashMap msgMap = new HashMap();
        Random rn = new Random();
        String talk_code = "TALK_" + Util.getCurrentDate("yyyyMMddHHmmss") + "_" + rn.nextInt(50);

        msgMap.put("user_id", superApp.myUserId);
        msgMap.put("write_gender", superApp.myUserSex);
        msgMap.put("talk_code", talk_code);
        msgMap.put("talk_user_cnt", talk_user_cnt_txt);
        msgMap.put("talk_user_gender", talk_user_gender_txt);
        msgMap.put("app_type", "");
        msgMap.put("title", talk_title);
        msgMap.put("contents", talk_contents);

        DLog.d(DEBUG_TAG, "#### setTheme newFilePath : " + newFilePath);
        // With a photo path, it switches to the file endpoint and adds user_file; NaoFile and Nao
        // take their last two arguments in a different order, but both pass code 200, so the same
        // handler branch handles the reply.
        if(!"".equals(Util.trim(newFilePath))) {
            url = "https://talk.example/" + "api/talk/groupTalkFileWrite.json";
            msgMap.put("user_file", newFilePath);

            new NaoFile(handler, url, mContext, true, 200).execute(msgMap);
        } else {
            new Nao(handler, url, mContext, 200, true).execute(msgMap);
        }

        DLog.d(DEBUG_TAG, "#### writeTalk url : " + url);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Closes without the fade transition that the cancel button applies.
        finish();
    }

}
