/*
 * Shows the required-permissions consent screen and reports the user's choice to the activity that
 * started it. The yes button opens a confirm dialog that cannot be cancelled; confirming sets
 * RESULT_OK with the launching intent and finishes. The dialog's no button and the screen's no
 * button both finish without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.weldeno.talk.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.util.CustomBootstrapStyle;
import com.weldeno.talk.util.DLog;

public class JoinStartZeroActivity extends AppCompatActivity implements View.OnClickListener {
	
	private static final String DEBUG_TAG = "##JoinStartOneActivity";
	
	private Context mContext;
	private SuperApplication superApp;
	
	private BootstrapButton join_yes_btn;
	private BootstrapButton join_no_btn;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.join_zero);
        
        mContext = this; 
        superApp = (SuperApplication)getApplicationContext();
        
        // FLAG_SECURE blocks screenshots and hides this screen in the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		Toolbar toolbar = (Toolbar) findViewById(R.id.join_zero_toolbar);
		toolbar.setTitleTextColor(superApp.textColor);
		toolbar.setTitle("접근 권한 동의");
		toolbar.showOverflowMenu();
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // ui
        CustomBootstrapStyle button_style = new CustomBootstrapStyle(mContext);
        
        join_no_btn = (BootstrapButton) findViewById(R.id.join_zero_no_btn);
        join_no_btn.setBootstrapBrand(button_style);
        join_no_btn.setOnClickListener(this);
        
        join_yes_btn = (BootstrapButton) findViewById(R.id.join_zero_yes_btn);
        join_yes_btn.setBootstrapBrand(button_style);
        join_yes_btn.setOnClickListener(this);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			// Finishes at once with no result set.
			case R.id.join_zero_no_btn:

				finish();

				break;

			case R.id.join_zero_yes_btn:

				createOk("접근 권한 동의", "표시된 필수 접근 권한에 동의합니다");
				
				break;

            default:
                break;
		}
	}
	
	/**
     * alert
     */
    private void createOk(String title, String text) {
    	
    	AlertDialog.Builder ad;
		ad = new AlertDialog.Builder(this); 
		ad.setTitle(title);
		ad.setMessage(text);
		
		// Returning the intent that started this screen lets the caller read back any extras it
		// passed in.
		ad.setPositiveButton("예", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				Intent i = getIntent();
				setResult(RESULT_OK, i);
		        
		        finish();
			} 
		});
		
		ad.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				// Declining the final confirm also closes the screen, the same outcome as the
				// screen's no button.
				dialog.cancel();
				
				finish();
			}
		});
		
		// Without this, back or an outside tap could dismiss the dialog and leave the screen open
		// with no choice made.
		ad.setCancelable(false); // 뒤로가기로 닫힘 방지
		
		ad.create();
		ad.show();
		
	}

    @Override
    public void finish() {
		DLog.d(DEBUG_TAG, "#### finish");
		
		super.finish();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
