/*
 * Shows a push notice with a title and an HTML body that may contain images. The title is set in
 * onCreate, but the body is rendered in onWindowFocusChanged, because PicassoImageGetter is given
 * the container's measured width and height, and these are zero before layout. The close button
 * and back both simply finish.
 */
package com.weldeno.talk.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.PicassoImageGetter;

public class NoticePushPopupActivity extends Activity implements View.OnClickListener {
    private static final String DEBUG_TAG = "##NoticePushPopupActivity";
    private Context mContext;
    private SuperApplication superApp;
    private String notice_str;
    private LinearLayout popup_notice_view;
    private TextView popup_notice_title;
    private TextView popup_notice_memo;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 타이틀바 없애기 (setContentView 위에서 선언해줘야 함)
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_push_popup);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        superApp = (SuperApplication) getApplicationContext();
        mContext = this;

        String title = getIntent().getExtras().getString("title");
        // Must be non-null, because onWindowFocusChanged calls indexOf on it.
        notice_str = getIntent().getExtras().getString("memo");

        popup_notice_view = (LinearLayout) findViewById(R.id.popup_notice_view);
        popup_notice_title = (TextView) findViewById(R.id.popup_notice_title);
        popup_notice_memo = (TextView) findViewById(R.id.popup_notice_memo);

        popup_notice_title.setText(title);

        Button popup_no_button = (Button) findViewById(R.id.popup_no_button);
        popup_no_button.setOnClickListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        DLog.d(DEBUG_TAG, "memo : " + notice_str.indexOf("img src"));
        DLog.d(DEBUG_TAG, "popup_notice_view getWidth : " + popup_notice_view.getWidth());
        DLog.d(DEBUG_TAG, "popup_notice_view getHeight : " + popup_notice_view.getHeight());

        // 레이아웃 크기가 정해진 뒤에 이미지 포함 HTML을 그린다
        PicassoImageGetter imageGetter = new PicassoImageGetter(popup_notice_memo, mContext, popup_notice_view.getWidth(), popup_notice_view.getHeight());
        // Html.FROM_HTML_MODE_LEGACY requires API level 24 or higher.
        Spannable html = (Spannable)Html.fromHtml(notice_str, Html.FROM_HTML_MODE_LEGACY, imageGetter, null);
        popup_notice_memo.setText(html);
    }

    @Override
    public void finish() {
        super.finish();
        DLog.d(DEBUG_TAG, "finish");
    }

    @Override
    public void onBackPressed() {
        DLog.d(DEBUG_TAG, "onBackPressed");
        // Back closes the popup without returning any result.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.popup_no_button:
                finish();
                break;
        }
    }

}
