/*
 * Lets the user confirm, delete or view an uploaded photo through a three-button dialog. The
 * launching intent supplies "seq", "file_name" and "image_check_type"; a thumbnail URL is built
 * from the user id and file name. Confirming either sends a delete request (NaoJson, code 100) or
 * an upload-style request (Nao, code 200). The endpoint for the upload-style request depends on
 * which of two mutually clearing checkboxes is set. The handler turns an "01" reply into RESULT_OK
 * with "result" and "user_img" extras and finishes; any other reply only shows a toast. The view
 * button opens PhotoViewActivity instead.
 */
package com.weldeno.talk.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantActionListeners;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantDialog;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.nao.Nao;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;

import java.util.HashMap;

import org.json.simple.JSONObject;

public class PhotoSaveActivity extends Activity {

    private static final String DEBUG_TAG = "##PhotoSaveActivity";

    private SuperApplication superApp;

    private Context mContext;

    private ElegantDialog dialog;

    private String seq;
    private String file_name;
    private String image_check_type;

    private CheckBox image_delete;
    private CheckBox image_profile_save;

    /**
     * Replies from both request types land here, distinguished by the code each request was given:
     * 100 for deleteImg and 200 for the two Nao posts.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            DLog.d(DEBUG_TAG, "handler : "+msg);

            // A what-100 reply of "01" counts as a completed delete; any other shows a toast and
            // leaves the activity open. The "delete" result carries the current file_name back.
            if(msg.what == 100){
                if(!"01".equals(Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"))){
                    Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The launching intent is reused as the result, so its original extras travel back
                // alongside "result" and "user_img".
                Intent intent = getIntent();

                intent.putExtra("result","delete");
                intent.putExtra("user_img", file_name);
                setResult(RESULT_OK, intent);
                finish();
            }else if(msg.what == 200){
                String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");

                if("01".equals(isSuccess)){
                    Intent intent = getIntent();
                    // On success the result tag is whatever type the caller passed in, e.g.
                    // "profile", letting the caller tell profile saves from plain ones.
                    intent.putExtra("result",image_check_type);
                    intent.putExtra("user_img", file_name);
                    setResult(RESULT_OK, intent);
                    finish();
                }else{
                    Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                }

            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photo_save);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        superApp = (SuperApplication)getApplicationContext();
        mContext = this;
        // seq is only used by deleteImg, and file_name feeds the thumbnail URL and both upload
        // requests. image_check_type is read with getStringExtra, so it may be null.
        seq = getIntent().getExtras().getString("seq");
        file_name = getIntent().getExtras().getString("file_name");
        image_check_type = getIntent().getStringExtra("image_check_type");
        DLog.d(DEBUG_TAG, "## image_check_type : "+image_check_type);

        dialog = new ElegantDialog(mContext);

        setDialog();

    }

    /**
     * All button, text and checkbox setup happens only when getTitleIconView is non-null; the
     * image_delete and image_profile_save fields are assigned only in that branch.
     */
    public void setDialog(){
        dialog.setBackgroundTopColor(superApp.actionBarColor)
                .setBackgroundBottomColor(Color.parseColor("#FFFFFF"))
                .setCustomView(R.layout.photo_save_dialog)
                .setCornerRadius(50)
                .setCanceledOnTouchOutside(false)
                .setTitleHidden(false)
                .setElegantActionClickListener(actionListener)
                .show();

        if (dialog.getTitleIconView() != null) {
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.circleCrop();

            // An empty file name dismisses the dialog and finishes without loading an image,
            // though the setup below still runs on the dismissed dialog.
            if("".equals(file_name)){
                DLog.d(DEBUG_TAG, "## file_name : "+file_name);
                dialog.dismiss();
                finish();
            }else{
                // Thumbnail path is upload/talk/<myUserId>/thum/crop_<file_name>; the same path is
                // rebuilt in onNegativeListener.
                String my_photo_img = "https://talk-server.example/upload/talk/"+superApp.myUserId+"/thum/crop_"+file_name;
                Glide.with(mContext).load(my_photo_img)
                        .transition(new DrawableTransitionOptions().crossFade())
                        .apply(requestOptions)
                        .into(dialog.getTitleIconView());
            }

            dialog.getTitleTextView().setText("사진 등록, 삭제, 보기");

            // Positive acts as cancel, negative as view and got-it as confirm; the listener
            // methods below follow this mapping.
            dialog.getPositiveButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.cancel_black_48dp));
            dialog.getPositiveButtonIconView().setColorFilter(Color.parseColor("#000000"));
            dialog.getPositiveButtonTextView().setText("취소");

            dialog.getNegativeButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.baseline_image_search_black_48dp));
            dialog.getNegativeButtonIconView().setColorFilter(Color.parseColor("#000000"));
            dialog.getNegativeButtonTextView().setText("보기");

            dialog.getGotItButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.baseline_save_black_48dp));
            dialog.getGotItButtonIconView().setColorFilter(Color.parseColor("#CC3D3D"));
            dialog.getGotItButtonTextView().setText("확인");

            image_delete = (CheckBox) dialog.getCustomView().findViewById(R.id.image_delete);
            image_profile_save = (CheckBox) dialog.getCustomView().findViewById(R.id.image_profile_save);

            // 프로파일에서 추가하는..
            if("profile".equals(image_check_type)){
                image_profile_save.setVisibility(View.VISIBLE);
                image_profile_save.setChecked(true);
            }


            // The two checkboxes clear each other only when one is checked. Both can end up
            // unchecked, which sends confirm to the photoTalkWrite branch.
            image_profile_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(((CheckBox)view).isChecked()) image_delete.setChecked(false);
                }
            });

            image_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(((CheckBox)view).isChecked()) image_profile_save.setChecked(false);
                }
            });
        }
    }

    public ElegantActionListeners actionListener = new ElegantActionListeners() {
        @Override
        public void onPositiveListener(ElegantDialog dialog) {
            DLog.d(DEBUG_TAG,"onPositiveListener");
            PhotoSaveActivity.this.dialog.dismiss();
            overridePendingTransition(R.anim.hold, R.anim.fade);
            finish();
        }

        @Override
        public void onNegativeListener(ElegantDialog dialog) {
            DLog.d(DEBUG_TAG,"onNegativeListener");
            // The full thumbnail URL, not the bare file name, is passed to PhotoViewActivity under
            // the "file_name" key.
            String my_img_url = "https://talk-server.example/upload/talk/"+superApp.myUserId+"/thum/crop_"+file_name;
            PhotoSaveActivity.this.dialog.dismiss();

            Intent i = new Intent(mContext, PhotoViewActivity.class);
            i.putExtra("user_id", superApp.myUserId);
            i.putExtra("file_name", my_img_url);
            mContext.startActivity(i);
            // This activity finishes right after launching the viewer, so no result is set on this
            // path.
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);

            finish();
        }

        @Override
        public void onGotItListener(ElegantDialog dialog) {
            DLog.d(DEBUG_TAG,"#### onGotItListener");
            PhotoSaveActivity.this.dialog.dismiss();
            // Delete takes precedence. Its reply arrives as code 100, whose handler branch returns
            // "delete" as the result.
            if(image_delete.isChecked()){
                deleteImg(seq);

            }else {
                Toast.makeText(mContext, "이미지 등록!!", Toast.LENGTH_SHORT).show();

                DLog.d(DEBUG_TAG, "image_profile_save : "+image_profile_save.isChecked());
                if(image_profile_save.isChecked()) {
                    DLog.d(DEBUG_TAG, "#### onActivityResult user_img2 : " + file_name);

                    // 호출할 url주소
                    String sendUrl = "https://talk-server.example/"+"api/talk/updateImg.do";

                    // 서버에 보낼 데이터
                    HashMap bbsMap = new HashMap( );
                    bbsMap.put("user_id", superApp.myUserId);
                    bbsMap.put("user_file", file_name);
                    // Inside this branch the checkbox is known to be checked, so this value is
                    // always "true".
                    bbsMap.put("image_profile_save", image_profile_save.isChecked()+"");

                    // Nao takes the request code before the boolean, the reverse of NaoJson's
                    // order; code 200 routes the reply to the second handler branch.
                    Nao nao = new Nao(handler, sendUrl, mContext, 200, true);
                    nao.execute(bbsMap);
                }else{
                    DLog.d(DEBUG_TAG, "#### onActivityResult user_img1 : " + file_name);

                    // 서버에 보낼 데이터
                    HashMap bbsMap = new HashMap( );

                    // 호출할 url주소
                    String sendUrl = "https://talk-server.example/"+"api/talk/photoTalkWrite.do";
                    bbsMap.put("user_id", superApp.myUserId);
                    // A photo post is sent with empty text, carrying only the user and the file.
                    bbsMap.put("contents", "");
                    bbsMap.put("user_file", file_name);

                    Nao nao = new Nao(handler, sendUrl, mContext, 200, true);
                    nao.execute(bbsMap);
                }
            }

        }

        @Override
        public void onCancelListener(DialogInterface dialog) {
            DLog.d(DEBUG_TAG,"onCancelListener");
            PhotoSaveActivity.this.dialog.dismiss();
            // Cancel still reports RESULT_OK; the caller must check the "result" extra for
            // "cancel" to tell it apart.
            Intent intent = getIntent();
            intent.putExtra("result","cancel");
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.hold, R.anim.fade);
        }
    };

    /**
     * Builds {"clientPara":{"seq":seq}} and posts it with request code 100. An exception is only
     * printed, so no reply reaches the handler.
     */
    public void deleteImg(String seq){

        try{
            JSONObject obj = new JSONObject();
            JSONObject subObj = new JSONObject();
            String sendUrl = "https://talk-server.example/"+"api/talk/deleteMyPhoto.json";

            subObj.put("seq", seq);
            obj.put("clientPara", subObj);

            NaoJson naoJson = new NaoJson(handler, sendUrl, mContext, false, 100);
            naoJson.execute(obj);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        DLog.d(DEBUG_TAG,"onDestroy");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        DLog.d(DEBUG_TAG,"onBackPressed");
        if(dialog != null) dialog.dismiss();
        // No result is set on this path, so the caller receives the default RESULT_CANCELED unless
        // an earlier reply already set one.
        finish();
    }

    @Override
    public void finish(){
        super.finish();
        DLog.d(DEBUG_TAG, "finish");
    }
}
