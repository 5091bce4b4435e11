/*
 * Shows a text notice passed in the "message" extra under a titled toolbar, with screenshots
 * blocked. Leaving by the toolbar arrow or the back key runs finish. finish closes every activity
 * in the task and then terminates the process, so this screen is the last thing the app shows.
 */
package com.weldeno.talk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;

public class BlockActivity extends AppCompatActivity{
	
	private static final String DEBUG_TAG = "##BlockActivity";

    private Context mContext;
    
    private TextView textView;
    
    private SuperApplication app = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //타이틀바 감추기. 

        setContentView(R.layout.block);
        app = (SuperApplication)getApplicationContext();
        mContext = this;
        
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); // 스크린 샷 방지

        
		Toolbar toolbar = (Toolbar) findViewById(R.id.block_toolbar);
		toolbar.setTitleTextColor(app.textColor);
		toolbar.setTitle("관리자 전달 사항");
		toolbar.showOverflowMenu();
	    setSupportActionBar(toolbar);
	    this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(app.actionBarColor));
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	        finish();
	      }
	    });
	    
	    Intent intent = this.getIntent();
	    Bundle bun = intent.getExtras();
	    // The extras bundle must be present; getString returns null for a missing key, and the
	    // TextView then shows nothing.
	    String message = bun.getString("message");

        textView = (TextView)findViewById(R.id.block_text);
        
        textView.setText(message);
    }

    public void finish() {
   	 	super.finish();
   	 	// finishAffinity closes the other activities of this task too, and System.exit then ends
   	 	// the process, so no other screen of the app is shown afterwards.
   	 	ActivityCompat.finishAffinity((Activity) mContext);
   	    System.runFinalization();
   	    System.exit(0);
    }
    
    protected void onDestroy() {
        super.onDestroy();
    }
    
    public void onBackPressed() {
      finish();
      super.onBackPressed();
    }
}
