/*
 * Shows the user's own uploaded photos in a three-column grid and lets them add new ones. onCreate
 * wires the views and calls getData, which posts the user id to the photo-list endpoint. The reply
 * reaches handler under code 100, which refills galleryList (the list shared with MyPhotoAdapter)
 * and switches between the empty and non-empty panels. Adding a photo needs the UGC consent
 * checkbox ticked; it then opens TedImagePicker, saves a resized copy to internal storage and
 * uploads it, and the code 200 reply runs getData again so the grid reloads. Results that arrive
 * with request code 2 are passed on to this activity's caller, and this screen closes.
 */
package com.weldeno.talk.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantActionListeners;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantDialog;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.adapter.MyPhotoAdapter;
import com.weldeno.talk.nao.NaoFile;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.util.CustomBootstrapStyle;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;

import gun0912.tedimagepicker.builder.TedImagePicker;
import gun0912.tedimagepicker.builder.listener.OnSelectedListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPhotoActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String DEBUG_TAG = "##MyPhotoActivity";
    private MyPhotoAdapter adapter = null;
    private RecyclerView rv;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Row maps keyed seq, user_img, view_yn and image_profile_reservation. The same list instance
     * is handed to the adapter, so it is cleared and refilled in place, never replaced.
     */
    private ArrayList<HashMap> galleryList = null;
    private BootstrapButton btn_image_add;
    private SuperApplication superApp;
    private LinearLayout gallery_y;
    private LinearLayout gallery_n;
    /**
     * Read from the launching intent and passed unchanged to the adapter; it is null if the caller
     * sets no such extra.
     */
    private String image_check_type;
    private Context mContext;
    private String bookingFile = "";
    private ElegantDialog dialog = null;
    private CheckBox check_photo;
    private TextView check_photo_yk;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 타이틀바 없애기 (setContentView 위에서 선언해줘야 함)
        setContentView(R.layout.my_photo);
        // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        superApp = (SuperApplication) getApplicationContext();
        mContext = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_photo_toolbar);
        toolbar.setTitleTextColor(superApp.textColor);
        toolbar.setTitle("내 사진 관리");
        toolbar.showOverflowMenu();
        setSupportActionBar(toolbar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the overridden finish, so even the up arrow reports RESULT_OK.
                finish();
            }
        });

        image_check_type = getIntent().getStringExtra("image_check_type");

        gallery_y = (LinearLayout) findViewById(R.id.gallery_y);
        gallery_n = (LinearLayout) findViewById(R.id.gallery_n);

        CustomBootstrapStyle button_style = new CustomBootstrapStyle(mContext);
        btn_image_add = (BootstrapButton) findViewById(R.id.btn_image_add);
        btn_image_add.setBootstrapBrand(button_style);
        btn_image_add.setOnClickListener(this);

        check_photo = (CheckBox) findViewById(R.id.check_photo);
        check_photo_yk = (TextView) findViewById(R.id.check_photo_yk);

        galleryList = new ArrayList<HashMap>();
        mLinearLayoutManager = new LinearLayoutManager(mContext);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv = (RecyclerView) findViewById(R.id.gallery_rv);
        rv.setHasFixedSize(true);
        // Keeps up to 20 off-screen item views bound, so scrolling back does not rebind them.
        rv.setItemViewCacheSize(20);
        rv.setDrawingCacheEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        rv.setLayoutManager(mLinearLayoutManager);
        adapter = new MyPhotoAdapter(mContext, galleryList, this, image_check_type);
        rv.setAdapter(adapter);
        // This replaces the linear manager set above, so the grid with three vertical columns is
        // the layout actually in effect.
        rv.setLayoutManager(new StaggeredGridLayoutManager(3, LinearLayoutManager.VERTICAL));

        // The list loads once here; later reloads come only from a successful upload reply.
        getData();

        check_photo_yk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens Yk in mode yk8 with a fade animation; no result is awaited.
                Intent i = new Intent(mContext, Yk.class);
                i.putExtra("mode", "yk8");
                startActivity(i);
                overridePendingTransition(R.anim.fade, R.anim.hold);
            }
        });
    }

    /**
     * Builds {"clientPara":{"user_id":...}} with json-simple and sends it asynchronously. The tag
     * 100 matches the list branch of handler. An exception while building is only printed, and the
     * grid stays as it was.
     */
    public void getData() {
        try {
            org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();
            org.json.simple.JSONObject clientPara = new org.json.simple.JSONObject();

            String url = "https://talk-server.example/" + "api/talk/getMyPhoto.json";
            clientPara.put("user_id", superApp.myUserId);
            jsonObject.put("clientPara", clientPara);

            new NaoJson(handler, url, mContext, false, 100).execute(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_image_add:
                // Until the consent box is ticked, the toast asks for agreement and the picker
                // never opens.
                if (!check_photo.isChecked()) {
                    Toast.makeText(mContext, "사용자 제작 콘텐츠(UGC) 등록 약관에 동의 하세요.", Toast.LENGTH_SHORT).show();
                    return;
                }

                TedImagePicker.with(this)
                        .start(new OnSelectedListener() {
                            @Override public void onSelected(Uri uri1) {
                                DLog.d(DEBUG_TAG, "#### TedImagePicker uri1 : "+uri1);
                                File fileFile = MyPhotoActivity.this.getFilesDir();
                                String getFile = fileFile.getPath();
                                DLog.d(DEBUG_TAG, "#### TedBottomPicker getFile : "+getFile);

                                // The name is JPEG_ plus the current time down to the milliseconds
                                // field, so picks in quick succession get different files in
                                // getFilesDir().
                                String imageFileName = "JPEG_" + Util.getCurrentDate("yyyyMMddHHmmssS") + ".jpg";
                                String newFilePath = getFile + "/" + imageFileName;
                                // The resized copy written to newFilePath is the file that gets
                                // uploaded, not the picked original.
                                Util.resizeImageSave(mContext, uri1, 400, newFilePath);
                                DLog.d(DEBUG_TAG, "#### TedBottomPicker newFilePath : "+newFilePath);

                                String server_url = "https://talk-server.example/" + "api/talk/myPhotoWrite.json";
                                HashMap<String, Object> imgInfo = new HashMap<String, Object>();
                                imgInfo.put("user_id", superApp.myUserId);
                                imgInfo.put("user_file", newFilePath);
                                // The three reservation flags are sent as the string "false", not
                                // as booleans.
                                imgInfo.put("image_cam_reservation", "false");
                                imgInfo.put("image_talk_reservation", "false");
                                imgInfo.put("image_profile_reservation", "false");
                                // The tag 200 routes the upload reply to the branch of handler
                                // that reloads the list on success.
                                new NaoFile(handler, server_url, mContext, true, 200).execute(imgInfo);
                            }
                        });
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DLog.d(DEBUG_TAG, "#### onActivityResult requestCode : " + requestCode);
        DLog.d(DEBUG_TAG, "#### onActivityResult resultCode : " + Activity.RESULT_OK);

        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            String resultStr = data.getStringExtra("result");

            DLog.d(DEBUG_TAG, "#### onActivityResult2 : " + resultStr);

            if ("photo".equals(resultStr)) {
                String user_img = data.getStringExtra("user_img");
                Intent intent = this.getIntent();
                intent.putExtra("result", "save");
                intent.putExtra("user_img", user_img);
                // The overridden finish calls setResult again with this same intent object, so the
                // extras put here still reach the caller.
                setResult(RESULT_OK, intent);
                this.finish();
            }
            if ("cam".equals(resultStr)) {
                String user_img = data.getStringExtra("user_img");
                Intent intent = this.getIntent();
                intent.putExtra("result", "save");
                intent.putExtra("user_img", user_img);
                setResult(RESULT_OK, intent);
                this.finish();
            }
            if ("talk".equals(resultStr)) {
                Intent intent = this.getIntent();
                setResult(RESULT_OK, intent);
                this.finish();
            }
            if ("more".equals(resultStr)) {
                Intent intent = this.getIntent();
                setResult(RESULT_OK, intent);
                this.finish();
            }
            if ("delete".equals(resultStr)) {
                Intent intent = this.getIntent();
                intent.putExtra("result", "delete");
                setResult(RESULT_OK, intent);
                this.finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        Intent intent = this.getIntent();
        setResult(RESULT_OK, intent);
        super.finish();
    }

    /**
     * Created during activity construction on the main thread, so it is bound to the main looper
     * and may touch views directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final boolean IS_DEBUG = true;
            if (IS_DEBUG)
                DLog.d(DEBUG_TAG, "handler : " + msg);

            if (msg.what == 100) {
                //1)사진데이터 가져오기
                String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                // Only "01" counts as success; any other value leaves the list and the panels
                // untouched.
                if ("01".equals(isSuccess)) {
                    // Clearing first makes a reload replace the rows rather than append to them.
                    galleryList.clear();
                    JSONArray arrayResult = Util.jsonArrayParser(msg.obj.toString(), "Result", "result");
                    DLog.d(DEBUG_TAG, "#### arrayResult.length : " + arrayResult.length());

                    // Zero rows shows the gallery_n panel in place of the grid panel.
                    if (arrayResult.length() == 0) {
                        gallery_y.setVisibility(View.GONE);
                        gallery_n.setVisibility(View.VISIBLE);
                    } else {
                        gallery_y.setVisibility(View.VISIBLE);
                        gallery_n.setVisibility(View.GONE);
                    }

                    try {
                        for (int i = 0; i < arrayResult.length(); i++) {
                            final JSONObject jsonObj = (JSONObject) arrayResult.get(i);
                            DLog.d(DEBUG_TAG, "#### jsonObj : " + jsonObj);

                            final HashMap<String, Object> dataMap = new HashMap<String, Object>();
                            dataMap.put("seq", jsonObj.get("seq"));
                            dataMap.put("user_img", jsonObj.get("user_img"));
                            dataMap.put("view_yn", jsonObj.get("view_yn"));
                            dataMap.put("image_profile_reservation", jsonObj.get("image_profile_reservation"));
                            DLog.d(DEBUG_TAG, "#### dataMap : " + dataMap);

                            galleryList.add(dataMap);

                            // The adapter is refreshed after each row, so if a later row throws,
                            // the rows already added stay visible beside the error toast.
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        DLog.d(DEBUG_TAG, "#### Exception : " + e.getMessage());
                        Toast.makeText(mContext, "이미지 목록 로딩 오류1!!", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            else if (msg.what == 200) {
                try {
                    String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                    if ("01".equals(isSuccess)) {
                        // A successful upload reloads the whole list from the server instead of
                        // inserting the new item locally.
                        getData();
                    } else {
                        Toast.makeText(mContext, "등록 오류!!", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // A reply that cannot be parsed lands here, not in the "01" check above.
                    Toast.makeText(mContext, "등록 에러!!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Callbacks for the ElegantDialog held in the dialog field. The negative and got-it callbacks
     * dismiss it through that field, so it must be non-null before either fires.
     */
    public ElegantActionListeners actionListener = new ElegantActionListeners() {
        @Override
        public void onPositiveListener(ElegantDialog dialog) {
            DLog.d(DEBUG_TAG, "onPositiveListener");
        }

        @Override
        public void onNegativeListener(ElegantDialog dialog) {
            DLog.d(DEBUG_TAG, "onNegativeListener");
            MyPhotoActivity.this.dialog.dismiss();
        }

        @Override
        public void onGotItListener(ElegantDialog dialog) {
            DLog.d(DEBUG_TAG, "####onGotItListener");
            MyPhotoActivity.this.dialog.dismiss();

            // The image_profile_save box on the dialog's custom view decides
            // image_profile_reservation, which is sent as the string "true" or "false".
            CheckBox image_profile_save = (CheckBox) MyPhotoActivity.this.dialog.getCustomView().findViewById(R.id.image_profile_save);

            String server_url = "https://talk-server.example/" + "api/talk/myPhotoWrite.json";
            HashMap<String, Object> imgInfo = new HashMap<String, Object>();
            imgInfo.put("user_id", superApp.myUserId);
            imgInfo.put("user_file", bookingFile);
            imgInfo.put("image_profile_reservation", image_profile_save.isChecked() + "");
            // Uses the same tag 200 path as the picker upload, so success reloads the grid.
            new NaoFile(handler, server_url, mContext, true, 200).execute(imgInfo);
        }

        @Override
        public void onCancelListener(DialogInterface dialog) {
            DLog.d(DEBUG_TAG, "onCancelListener");
        }
    };
}
