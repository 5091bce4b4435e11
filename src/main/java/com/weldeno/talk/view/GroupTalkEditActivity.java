/*
 * Lets the user edit or delete an existing group talk, identified by the "talk_code" intent extra.
 * onCreate wires the toolbar, the buttons and the gender drop-down, then getData asks the server
 * for the talk. The reply reaches the shared handler under code 200, which fills the views and the
 * fields that editTalk later sends. Saving validates the inputs and sends either a plain or a
 * multipart request, depending on whether a new photo was picked. Replies 100 and 300 close the
 * screen and report "edit_ok" or "delete_ok" to a caller in the same package.
 */
package com.weldeno.talk.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Acts as its own click listener; onClick tells the buttons apart by view id.
 */
public class GroupTalkEditActivity extends AppCompatActivity implements View.OnClickListener  {

    private static final String DEBUG_TAG 	= "##GroupTalkEditActivity";

    private SuperApplication superApp;
    private Context mContext;

    /**
     * Read from the intent in onCreate, then overwritten by the server's value when the talk
     * loads; sent with both edit and delete.
     */
    private String talk_code		="";

    private TextView talk_edit_title_str;
    private EditText talk_edit_contents_str;

    private LinearLayout talk_edit_photo_area;
    private ImageView talk_edit_photo;

    private BootstrapDropDown talk_edit_user_cnt;
    private BootstrapDropDown talk_edit_user_gender;

    /**
     * An empty value means no gender is chosen, which blocks saving. It is set either by the
     * drop-down or by the loaded data.
     */
    private String talk_user_gender_txt = "";
    /**
     * Only ever filled from the loaded talk data in this class, so an edit sends back the count
     * the server reported.
     */
    private String talk_user_cnt_txt	= "";
    /**
     * Path of the resized copy of a picked photo in internal storage. A non-blank value switches
     * editTalk to the file upload endpoint.
     */
    private String newFilePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DLog.d(DEBUG_TAG, "#####onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_talk_edit);

        // The cast works only because the app's Application class is SuperApplication; its colours
        // and user id are used throughout.
        superApp = (SuperApplication) this.getApplicationContext();
        mContext = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.talk_edit_toolbar);
        toolbar.setTitleTextColor(superApp.textColor);
        toolbar.setTitle("소모임 수정");
        toolbar.showOverflowMenu();

        this.setSupportActionBar(toolbar);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The activity must be started with extras holding "talk_code", since getExtras returns
        // null when none were passed.
        talk_code = this.getIntent().getExtras().getString("talk_code");

        talk_edit_title_str = (TextView) findViewById(R.id.talk_edit_title_str);
        talk_edit_contents_str = (EditText) findViewById(R.id.talk_edit_contents_str);
        talk_edit_photo_area = (LinearLayout) findViewById(R.id.talk_edit_photo_area);

        talk_edit_photo = (ImageView) findViewById(R.id.talk_edit_photo);

        BootstrapButton talk_edit_no_button = (BootstrapButton) findViewById(R.id.talk_edit_no_button);
        BootstrapButton talk_edit_photo_button = (BootstrapButton) findViewById(R.id.talk_edit_photo_button);
        BootstrapButton talk_edit_yes_button = (BootstrapButton) findViewById(R.id.talk_edit_yes_button);
        BootstrapButton talk_delete_yes_button = (BootstrapButton) findViewById(R.id.talk_delete_yes_button);

        talk_edit_no_button.setOnClickListener(this);
        talk_edit_photo_button.setOnClickListener(this);
        talk_edit_yes_button.setOnClickListener(this);
        talk_delete_yes_button.setOnClickListener(this);

        // Drop-down item ids are used as indexes into this array, so the drop-down entries must be
        // listed in the same order.
        final String[] genderArr = getResources().getStringArray(R.array.talk_gender);

        talk_edit_user_gender = (BootstrapDropDown) findViewById(R.id.talk_edit_user_gender);

        talk_edit_user_gender.setOnDropDownItemClickListener(new BootstrapDropDown.OnDropDownItemClickListener() {

            @Override
            public void onItemClick(ViewGroup parent, View v, int id) {
                DLog.d(DEBUG_TAG, "gender onItemClick : " + genderArr[id]);

                talk_edit_user_gender.setText(genderArr[id]);

                // Choosing the placeholder entry clears the selection, so a later save shows the
                // select-gender toast again.
                if("참여성별".equals(genderArr[id])){
                    talk_user_gender_txt = "";
                }else{
                    talk_user_gender_txt = genderArr[id];
                }
            }
        });

        // The load is asynchronous, so the fields keep their layout defaults until message 200
        // arrives.
        getData(talk_code);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.talk_edit_no_button:
                overridePendingTransition(R.anim.hold, R.anim.fade);
                finish();
                break;
            case R.id.talk_edit_photo_button:
                // The picker hands back the chosen image's Uri; the photo is copied and previewed
                // but not uploaded until the save button is pressed.
                TedImagePicker.with(this)
                        .start(new OnSelectedListener() {
                            @Override
                            public void onSelected(Uri uri1) {
                                DLog.d(DEBUG_TAG, "#### TedBottomPicker uri1 : "+uri1);

                                File fileFile = getFilesDir();
                                String getFile = fileFile.getPath();
                                DLog.d(DEBUG_TAG, "#### TedBottomPicker getFile : "+getFile);

                                // A time-based name gives each pick a new file instead of
                                // replacing an earlier one.
                                String timeStampF = Util.getCurrentDate("yyyyMMddHHmmssS");

                                String imageFileName = "theme_"+timeStampF+".jpg";
                                newFilePath = getFile+"/"+imageFileName;

                                // The resized copy is written to newFilePath, and that saved file,
                                // not the original Uri, is what the preview loads and editTalk
                                // uploads.
                                Util.resizeImageSave(mContext, uri1, 400, newFilePath);

                                DLog.d(DEBUG_TAG, "#### TedBottomPicker newFilePath : "+newFilePath);

                                talk_edit_photo_area.setVisibility(View.VISIBLE);

                                // Center-crop first, then round the corners with radius 20, so the
                                // rounding applies to the cropped image; the woman drawable shows
                                // if loading fails.
                                MultiTransformation mult = new MultiTransformation(new CenterCrop(), new RoundedCorners(20));

                                Glide.with(mContext)
                                        .load(newFilePath)
                                        .apply(RequestOptions.errorOf(R.drawable.woman))
                                        .apply(RequestOptions.bitmapTransform(mult))
                                        .into(talk_edit_photo);
                            }
                        });
                break;
            case R.id.talk_edit_yes_button:
                // Checks run in the order title, contents, gender. The first empty one shows a
                // toast and nothing is sent.
                String talk_title = Util.trim(talk_edit_title_str.getText().toString());
                String talk_contents = Util.trim(talk_edit_contents_str.getText().toString());

                if("".equals(talk_title)){
                    Toast.makeText(mContext, "제목을 입력 하세요", Toast.LENGTH_SHORT).show();
                }else if("".equals(talk_contents)){
                    Toast.makeText(mContext, "내용을 입력 하세요", Toast.LENGTH_SHORT).show();
                }else if("".equals(talk_user_gender_txt)){
                    Toast.makeText(mContext, "참여성별을 선택 하세요", Toast.LENGTH_SHORT).show();
                }else{
                    DLog.d(DEBUG_TAG, "#### talk_yes_button");
                    editTalk(talk_code, talk_title, talk_contents);
                }
                break;
            case R.id.talk_delete_yes_button:
                deleteTalk(talk_code);
                break;
        }
    }

    /**
     * Sends the edit with the current gender and count fields. Both branches use request code 100,
     * so the handler treats plain and file edits alike.
     */
    public void editTalk(String talk_code, String talk_title, String talk_contents) {

        String url = "https://talkapp.example/"+"api/talk/groupTalkEdit.do";

        HashMap<String, String> msgMap = new HashMap<String, String>();

        msgMap.put("user_id",        		    superApp.myUserId);
        msgMap.put("talk_code",        		    talk_code);
        msgMap.put("talk_user_cnt",        		    talk_user_cnt_txt);
        msgMap.put("talk_user_gender",        		    talk_user_gender_txt);
        msgMap.put("title",        		    talk_title);
        msgMap.put("contents",        		talk_contents);

        // Logs the path that decides between the file upload and the plain request.
        DLog.d(DEBUG_TAG, "#### setTheme newFilePath : " + newFilePath);

        // a picked photo is sent as a multipart upload to the file endpoint
        if ( ! "".equals( Util.trim(newFilePath)) ) {
            url = "https://talkapp.example/"+"api/talk/groupTalkFileEdit.json";
            msgMap.put("user_file",        		    newFilePath);
            // The picked file's path goes in the map under "user_file" for NaoFile to upload
            // alongside the text fields.
            new NaoFile(handler, url, mContext, true, 100).execute(msgMap);
        }else{
            new Nao(handler, url, mContext, 100, true).execute(msgMap);
        }
        DLog.d(DEBUG_TAG, "#### writeTalk url : " + url);

    }

    /**
     * Sends the delete as soon as the button is pressed; the reply comes back under code 300.
     */
    public void deleteTalk(String talk_code) {
        String url = "https://talkapp.example/"+"api/talk/groupTalkDelete.do";

        HashMap<String, String> msgMap = new HashMap<String, String>();

        msgMap.put("user_id",        		    superApp.myUserId);
        msgMap.put("talk_code",        		    talk_code);

        new Nao(handler, url, mContext, 300, true).execute(msgMap);
    }

    /**
     * Builds a body shaped like {"clientPara":{"talk_code":...,"user_id":...}} and posts it
     * through NaoJson; the reply arrives as code 200.
     */
    public void getData(String talk_code) {

        JSONObject sendJson = new JSONObject();
        JSONObject clientPara = new JSONObject();

        String url = "https://talkapp.example/"+"api/talk/getGroupTalk.json";

        clientPara.put("talk_code",  talk_code);
        clientPara.put("user_id",        		    superApp.myUserId);
        sendJson.put("clientPara", clientPara);

        new NaoJson(handler, url, this, true, 200).execute(sendJson);

    }

    // 100: edit result, 200: loaded talk data, 300: delete result
    private Handler handler = new Handler() {
        // Each request's reply arrives here on the main thread, so the handler can update views
        // and finish the activity directly.
        public void handleMessage(Message msg) {

            DLog.d(DEBUG_TAG, "handler : "+msg);

            if(msg.what == 100) {
                // Util.jsonParser reads Result.isSuccess from the reply text; any value other than
                // "00" takes the completion path.
                String isSuccess =  Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");

                if(!"00".equals(isSuccess)){
                    Toast.makeText(mContext, "수정완료", Toast.LENGTH_SHORT).show();

                    // A result is set only when the calling activity belongs to this app's
                    // package; otherwise the screen just closes.
                    String callingPackage = getCallingActivity().getPackageName();

                    if(callingPackage.equals(SuperApplication.STRPACKAGENAME)) {
                        Intent intent = getIntent();
                        intent.putExtra("result", "edit_ok");
                        setResult(RESULT_OK, intent);
                    }

                    finish();
                }
            }
            else if(msg.what == 200) {

                // The reply must hold Result.isSuccess, and Result.result must hold all seven keys
                // read below, since each value is read with toString.
                JSONObject json = (JSONObject) JSONValue.parse(msg.obj.toString());
                JSONObject resultJson = (JSONObject) json.get("Result");

                String isSuccess =  resultJson.get("isSuccess").toString();

                if(!"00".equals(isSuccess)){

                    JSONObject  result = (JSONObject) resultJson.get("result");

                    talk_code             = result.get("talk_code").toString();
                    String title 		  = result.get("title").toString();
                    String contents 	  = result.get("contents").toString();
                    String user_img       = result.get("user_img").toString();
                    String talk_user_cnt   = result.get("talk_user_cnt").toString();
                    String talk_user_gender = result.get("talk_user_gender").toString();
                    String user_id = result.get("user_id").toString();

                    talk_edit_title_str.setText(title);
                    talk_edit_contents_str.setText(contents);
                    talk_edit_user_gender.setText(talk_user_gender);

                    // Keeping the loaded values means a save without touching the drop-down
                    // resends the same gender and count.
                    talk_user_cnt_txt     = talk_user_cnt;
                    talk_user_gender_txt = talk_user_gender;

                    // A blank user_img hides the photo area; otherwise the server thumbnail is
                    // shown.
                    if( "".equals( Util.trim(user_img)) ) {
                        talk_edit_photo_area.setVisibility(View.GONE);
                    }else {
                        talk_edit_photo_area.setVisibility(View.VISIBLE);

                        // For user_id "u1" and user_img " a.jpg", the URL ends in
                        // upload/talk/u1/thum/thum_a.jpg after trimming.
                        String imgURL = "https://talkapp.example/upload/talk/"+user_id+"/thum/thum_" + Util.trim(user_img);

                        MultiTransformation mult = new MultiTransformation(new CenterCrop(), new RoundedCorners(20));

                        Glide.with(mContext)
                                .load(imgURL)
                                .apply(RequestOptions.bitmapTransform(mult))
                                .into(talk_edit_photo);
                    }
                }
            }else if(msg.what == 300) {
                // Same success test and caller check as the edit reply, but it reports
                // "delete_ok".
                String isSuccess =  Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");

                if(!"00".equals(isSuccess)){
                    Toast.makeText(mContext, "삭제완료", Toast.LENGTH_SHORT).show();

                    String callingPackage = getCallingActivity().getPackageName();

                    if(callingPackage.equals(SuperApplication.STRPACKAGENAME)) {
                        Intent intent = getIntent();
                        intent.putExtra("result", "delete_ok");
                        setResult(RESULT_OK, intent);
                    }

                    finish();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back closes the screen through finish without setting a result.
     */
    @Override public void onBackPressed() {
        finish();
    }

    /**
     * Overridden only to log; every close path, including the toolbar arrow and the handler,
     * passes through here.
     */
    @Override
    public void finish() {
        Log.d(DEBUG_TAG, "#### finish");
        super.finish();
    }
}
