/*
 * Shows one notice image as a popup sized relative to the screen. onCreate reads seq and pop_num
 * from the extras, and getData then requests that notice by seq. handler receives the reply under
 * code 100, sizes the container from pop_size and loads the image. Either button closes the popup;
 * the hide-for-today button first stores today's date under a key chosen by pop_num. Every close
 * returns seq to the caller as the result extra with RESULT_OK.
 */
package com.weldeno.talk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;
import com.preference.PowerPreference;
import com.preference.Preference;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class NoticePopupActivity extends Activity implements View.OnClickListener {
    private static final String DEBUG_TAG = "##NoticePopupActivity";
    private Context mContext;
    private SuperApplication superApp;
    private String seq;
    private String pop_num;
    private LinearLayout popup_notice_view;
    private TextView popup_notice_title;
    private ImageView popup_notice_memo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 타이틀바 없애기 (setContentView 위에서 선언해줘야 함)
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_popup);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        superApp = (SuperApplication) getApplicationContext();
        mContext = this;

        // getExtras() must be non-null, so the caller has to supply extras; a missing key here
        // just yields null.
        seq = getIntent().getExtras().getString("seq");
        pop_num =getIntent().getExtras().getString("pop_num");

        popup_notice_view = (LinearLayout) findViewById(R.id.popup_notice_view);
        popup_notice_title = (TextView) findViewById(R.id.popup_notice_title);
        popup_notice_memo = (ImageView) findViewById(R.id.popup_notice_memo);

        Button popup_day_no_button = (Button) findViewById(R.id.popup_day_no_button);
        popup_day_no_button.setOnClickListener(this);

        Button popup_no_button = (Button) findViewById(R.id.popup_no_button);
        popup_no_button.setOnClickListener(this);

        getData(seq);
    }

    /**
     * Sends {"clientPara":{"seq":...}}; the tag 100 matches the only branch handler acts on.
     * Errors while building are logged and no request is made.
     */
    private void getData(String seq) {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject clientPara = new JSONObject();

            String url = "https://talk-server.example/" + "api/talk/getAppNoticeView.json";
            clientPara.put("seq", seq);
            jsonObject.put("clientPara", clientPara);

            new NaoJson(handler, url, mContext, false, 100).execute(jsonObject);
        } catch (Exception e) {
            DLog.d(DEBUG_TAG, "error : " + e.getMessage());
        }
    }

    @Override
    public void finish() {
        DLog.d(DEBUG_TAG, "finish");

        // Runs for both buttons and for back, so the caller always gets seq back.
        Intent intent = this.getIntent();
        intent.putExtra("result", seq);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        DLog.d(DEBUG_TAG, "onBackPressed");
        finish();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);

            if (msg.what == 100) {
                // Expects {"Result":{"isSuccess":...,"dataMap":{...}}}; a missing Result or
                // isSuccess throws here, since this method catches nothing.
                JSONObject rtnObj = (JSONObject) JSONValue.parse(msg.obj.toString());
                JSONObject json = (JSONObject) rtnObj.get("Result");
                String isSuccess = json.get("isSuccess").toString();

                if ("01".equals(isSuccess)) {
                    JSONObject dataMap = (JSONObject) json.get("dataMap");
                    // Appending "" turns a missing value into the text "null"; for pop_size,
                    // Double.parseDouble below then throws NumberFormatException.
                    String popup_file = dataMap.get("popup_file") + "";
                    String pop_size = dataMap.get("pop_size") + "";

                    String popup_img = "https://talk-server.example/" + "upload/popup/" + popup_file;

                    // pop_size is a percentage of the screen. For example, pop_size "80" on a
                    // 1080x1920 device gives w = 864 and h = 1536.
                    double w = superApp.deviceWidth *  (Double.parseDouble(pop_size) / 100);
                    double h = superApp.deviceHeight *  (Double.parseDouble(pop_size) / 100);

                    ViewGroup.LayoutParams params = popup_notice_view.getLayoutParams();
                    params.width = (int)w;
                    // The 250 is subtracted from the height only, so 1536 from the example becomes
                    // 1286.
                    params.height = (int)h - 250;
                    popup_notice_view.setLayoutParams(params);
                    // Both caches are off, so the image is fetched again each time the popup
                    // opens.
                    Glide.with(mContext).load(popup_img)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true).centerCrop()
                            .into(popup_notice_memo);
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.popup_day_no_button:
                Preference denfult = PowerPreference.getDefaultFile();

                // pop_num "1" and "2" use separate keys; any other value stores nothing but still
                // closes the popup.
                if("1".equals(pop_num)){
                    denfult.putString("NoticePopupEndDay1" ,  Util.getCurrentDate("yyyy-MM-dd"));
                } else if("2".equals(pop_num)){
                    denfult.putString("NoticePopupEndDay2" ,  Util.getCurrentDate("yyyy-MM-dd"));
                }

                finish();
                break;
            case R.id.popup_no_button:
                finish();
                break;
        }
    }

}
