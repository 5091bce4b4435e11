/*
 * Shows one photo full screen, loaded with Glide from the file name passed in the intent, with a
 * close button. onCreate reads the extras, makes the window secure, hides the system bars and
 * starts the image load. The close button and the back key both just finish the activity.
 */
package com.weldeno.talk.view;

import android.app.Activity;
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

public class PhotoViewActivity extends Activity implements View.OnClickListener {
	private static final String DEBUG_TAG = "##PhotoViewActivity"; 
	
	private Context mContext;
	private SuperApplication superApp;
	
	private ImageView img_view = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photo_view);

        // Secure flag keeps the photo out of screenshots and screen recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        
        superApp = (SuperApplication) getApplicationContext();
		mContext = this;
		
        String user_id	  = getIntent().getExtras().getString("user_id");
        // The intent must carry extras with file_name, because replace is called on it directly
        // below. user_id is only logged.
        String file_name  = getIntent().getExtras().getString("file_name");
        
        DLog.d(DEBUG_TAG, "user_id : " + user_id);
        DLog.d(DEBUG_TAG, "file_name : " + file_name);
        
        img_view = (ImageView) findViewById(R.id.viewFile);
        ImageView btn_view_out = (ImageView)findViewById(R.id.btn_view_out);
		
        // Set click listeners
        btn_view_out.setOnClickListener(this);
        
        hideSoftkey();
        
        // The same drawable is shown while loading and when loading fails.
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.woman);

        // Load the full-size image instead of the thumbnail
        Glide.with(mContext)
        	.load(file_name.replace("thum/thum_", ""))
        	.apply(options)
        	.apply(RequestOptions.errorOf(R.drawable.woman))
        	.into(img_view);
	}

	@Override
	public void onClick(View v) {
		// The close button is the only view whose clicks are handled here.
		switch (v.getId()) {
		case R.id.btn_view_out:
			/* ImageView Out */
			finish();
		break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void finish() {
		super.finish();
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void hideSoftkey() {
		int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
		int newUiOptions = uiOptions;
		boolean isImmersiveModeEnabled = false;
		
		if ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE) == uiOptions) {
			isImmersiveModeEnabled = true;
		}
		
		if (isImmersiveModeEnabled) {
			// Turn immersive mode mode off.
		    DLog.d(DEBUG_TAG, "###Turning immersive mode mode off................ ");
		} else {
			// Turn immersive mode mode on.    
		    DLog.d(DEBUG_TAG, "###Turning immersive mode mode on................");
		}

		// Each XOR flips its flag, so calling this twice would undo the change. It is called once,
		// from onCreate.
		newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
		newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE;
		
		getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
	}	
}
