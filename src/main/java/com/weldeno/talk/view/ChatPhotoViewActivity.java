/*
 * Shows one chat photo full screen with screenshots blocked. onCreate reads the "fileName" extra,
 * turns a thumbnail path into the full image path and lets Glide load it into the view, with a
 * placeholder drawable shown until the image arrives. It also hides the system bars. The close
 * button and the back key both just finish.
 */
package com.weldeno.talk.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.util.DLog;

public class ChatPhotoViewActivity extends Activity implements View.OnClickListener{

    private static final String DEBUG_TAG = "##ChatPhotoViewActivity";

    private Context mContext;

    private ImageView img_view = null;
    
    private SuperApplication superApp;

    private ProgressDialog dialog = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //타이틀바 감추기.

    	setContentView(R.layout.photo_view);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); // 스크린 샷 방지

        superApp = (SuperApplication)getApplicationContext();
        mContext = this;

        Bundle bundle = getIntent().getExtras();
        // The extras must hold "fileName"; a null value would fail at the replace call below.
        String fileName = bundle.getString("fileName");
    
    	img_view = (ImageView)findViewById(R.id.viewFile);
        ImageView btn_view_out = (ImageView)findViewById(R.id.btn_view_out);
    	
    	btn_view_out.setOnClickListener(this);
    	
        hideSoftkey();
    	
        RequestOptions options = new RequestOptions().placeholder(R.drawable.woman);

        // 썸네일 경로 대신 원본 이미지를 불러온다
        Glide.with(mContext).load(fileName.replace("thum/thum_", "")).apply(options).into(img_view);

    }

    public void onClick(View v) {
        switch(v.getId()) {
    		case R.id.btn_view_out:
            	finish();
    			break;
        }
    }

    public void onBackPressed() {
        finish();
    }

    private void hideSoftkey() { 
    	final View decorView = getWindow().getDecorView();
    	int uiOptions = decorView.getSystemUiVisibility();
    	int newUiOptions = uiOptions;

    	// The immersive check only chooses the log line; the flags below are toggled either way.
    	boolean isImmersiveModeEnabled =((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
    	if (isImmersiveModeEnabled) {
    		DLog.d(DEBUG_TAG, "###Turning immersive mode mode off................ ");
    	} else {
    		DLog.d(DEBUG_TAG, "###Turning immersive mode mode on................");
    	}

    	// XOR flips each flag. From a state with none of them set, all three turn on, hiding the
    	// navigation and status bars in sticky immersive mode; a state that already has them turns
    	// them off.
    	newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    	newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
    	newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    	decorView.setSystemUiVisibility(newUiOptions);
    }

}
