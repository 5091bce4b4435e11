/*
 * Refund request screen with the refund terms, a consent checkbox and two buttons. onCreate sets
 * up the toolbar and buttons, then getData requests the terms text. The handler puts that text
 * into bank_yk_txt when the code-100 reply reports "01". The bank button opens MoneyWriteActivity
 * only when the checkbox is ticked; the money button opens MoneyActivity with no check.
 */
package com.weldeno.talk.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.nao.Nao;
import com.weldeno.talk.util.CustomBootstrapStyle;
import com.weldeno.talk.util.DLog;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class RefundActivity extends AppCompatActivity implements View.OnClickListener {
	private static final String DEBUG_TAG = "##RefundActivity"; 
	
	private CheckBox bank_yk;

	private TextView bank_yk_txt;
	
	private Context mContext;
	private SuperApplication superApp;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.refund);

        mContext = this;
        superApp = (SuperApplication)getApplicationContext();
        
        // Secure flag keeps this screen out of screenshots and screen recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.refund_toolbar);
        toolbar.setTitleTextColor(superApp.textColor);
        
		toolbar.setTitle("별 환급신청");
		toolbar.showOverflowMenu();
		// setSupportActionBar must run before getSupportActionBar, or that call returns null.
		setSupportActionBar(toolbar);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The toolbar's up arrow closes the screen through the same finish as back.
				finish();
			}
		});
		
		CustomBootstrapStyle button_style = new CustomBootstrapStyle(mContext);
		
		// 버튼
        BootstrapButton user_money_btn = (BootstrapButton) findViewById(R.id.user_money_btn);
        user_money_btn.setBootstrapBrand(button_style);
        user_money_btn.setOnClickListener(this);
        
		// 버튼
        BootstrapButton user_bank_btn = (BootstrapButton) findViewById(R.id.user_bank_btn);
        user_bank_btn.setBootstrapBrand(button_style);
        user_bank_btn.setOnClickListener(this);
        
        // 다양한 환급 입금 제휴사 약관
        bank_yk   = (CheckBox) findViewById(R.id.bank_yk);
        
        bank_yk_txt = (TextView) findViewById(R.id.bank_yk_txt);

    	getData();
	}

	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
			case R.id.user_bank_btn:
				DLog.d(DEBUG_TAG, "#### user_bank_btn Click");

				// 다양한 환급 입금 제휴사 약관 동의
				if(!bank_yk.isChecked()) {
					Toast.makeText(mContext, "환급에 필요한 개인정보 수집 및 활용에 동의 하세요", Toast.LENGTH_SHORT).show();
				} else {
					/* Bank 입력 */
					it = new Intent(mContext, MoneyWriteActivity.class);
					startActivity(it);
				
					// Applies the fade and hold animations to the screen being opened.
					overridePendingTransition(R.anim.fade, R.anim.hold);
				}
			break;
			case R.id.user_money_btn:
				DLog.d(DEBUG_TAG, "#### user_money_btn Click");
				
				/* 환급신청 보기 */
				it = new Intent(mContext, MoneyActivity.class);
				startActivity(it);
	
				overridePendingTransition(R.anim.fade, R.anim.hold);
			break;
		}
	}

	private void getData() {
		String sURL = "https://api.example/" + "api/talk/yk.do";
		
		HashMap dataMap = new HashMap();
		// The request carries only mode set to yk3. The reply comes back to handler with code 100.
		dataMap.put("mode", "yk3");
		
		Nao nao = new Nao(handler, sURL, mContext, 100, true);
		nao.execute(dataMap);
	}
	
	@SuppressWarnings({ "unused", "unchecked" })
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			DLog.d(DEBUG_TAG, "handler : " + msg);

			// Messages with any other code are ignored, with no toast.
			if(msg.what == 100) {
				JSONObject objResult = (JSONObject)JSONValue.parse(msg.obj.toString());
                JSONObject jsonResult = (JSONObject)objResult.get("Result");
                
				String isSuccess = jsonResult.get("isSuccess").toString();
				
				if("01".equals(isSuccess)) {
					// The reply must include a yk field, or toString on the missing value throws.
					String yk = jsonResult.get("yk").toString();
					
					bank_yk_txt.setText(yk);
				} else {
	                Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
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
