/*
 * Shows a dimmed, screenshot-blocked panel where the user names a report target and writes a
 * report, then posts it to the server. onCreate reads the target id, name and memo type from the
 * intent extras. onClick checks both fields and passes the text to sendReport, which builds a
 * parameter map and runs a Nao request. The reply reaches the handler as message 100. A target
 * name of "all" lets the user type the target freely instead of showing a fixed name.
 */
package com.weldeno.talk.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.nao.Nao;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;

import java.util.HashMap;

public class ReportWriteActivity extends Activity implements
		View.OnClickListener {
	private static final String DEBUG_TAG = "##ReportWriteActivity";
	private Context mContext;
	private SuperApplication superApp = null;
	private EditText report_user_str;
	private EditText report_write_str;
	private String to_user_id;
	private String to_user_name;
	private String memo_type;
	private InputMethodManager imm;


	/**
	 * Receives the Nao reply, which sendReport tags with what 100; msg.obj is read as JSON text.
	 * Only a Result.isSuccess other than "00" shows the done toast and closes the screen, so a
	 * "00" reply leaves the form open for another try.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            
            DLog.d(DEBUG_TAG, "handler : " + msg);
            
            if(msg.what == 100) {
                
                String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                
                if(!"00".equals(isSuccess)) {
                    Toast.makeText(mContext, "신고 완료", Toast.LENGTH_SHORT).show();
                    finish();
                }
                
            }
            
        }
    };


	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// For example, a display 1080 pixels wide gives a panel 972 pixels wide; the cast
		// truncates any fraction.
		int width = (int) (display.getWidth() * 0.9); // Display 사이즈의 90%
		// setAttributes replaces the window's flags with this fresh object's flags, so FLAG_SECURE
		// is listed again here; otherwise the addFlags call above would be lost.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();

		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_SECURE;
		params.dimAmount = 0.5f;
		getWindow().setAttributes(params);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_write);
		
		getWindow().getAttributes().width = width;

		superApp = (SuperApplication)getApplicationContext();
		mContext = this;
		
		// The intent must carry extras, or getExtras() returns null and this dereference fails;
		// all three keys are read from the same bundle.
		to_user_id = getIntent().getExtras().getString("to_user_id");
		to_user_name = getIntent().getExtras().getString("to_user_name");
		memo_type = getIntent().getExtras().getString("memo_type");
		
		report_user_str = (EditText) findViewById(R.id.report_user_str);
		report_write_str = (EditText) findViewById(R.id.report_write_str);
		
		// "all" marks a report with no fixed target, so the target field is left empty for typing;
		// otherwise it is prefilled with the given name.
		if ("all".equals(to_user_name)) {
			report_user_str.setHint("신고 대상을 입력하세요.");
			report_write_str.setHint("신고 내용을 입력하세요.");
		} else {
			report_user_str.setText(to_user_name);
			report_write_str.setHint("신고 내용을 입력하세요.");
		}
		
		Button report_no_button = (Button) findViewById(R.id.report_no_button);
		Button report_yes_button = (Button) findViewById(R.id.report_yes_button);
		
		report_no_button.setOnClickListener(this);
		report_yes_button.setOnClickListener(this);
		
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.report_no_button:
		
			imm.hideSoftInputFromWindow(report_write_str.getWindowToken(), 0);
			
			overridePendingTransition(R.anim.hold, R.anim.fade);
			finish();
			
			break;
		case R.id.report_yes_button:
			
			imm.hideSoftInputFromWindow(report_write_str.getWindowToken(), 0);
			
			String report_str = Util.trim(report_write_str.getText().toString());

			// The target is checked before the content, so when both are blank only the target
			// toast shows; trimming makes whitespace-only input count as blank.
			if ("".equals(Util.trim(report_user_str.getText().toString()))) {
				Toast.makeText(mContext, "신고 대상을 입력 하세요", Toast.LENGTH_SHORT).show();
			} else if ("".equals(report_str)) {
				Toast.makeText(mContext, "신고 내용을 입력 하세요", Toast.LENGTH_SHORT).show();
			} else {
				
				// For an "all" report the typed target is prefixed to the memo, with a "<br/>"
				// separator before the user's text. Both branches clear to_user_name, so the
				// request always sends an empty name and the target travels only inside the memo.
				if ("all".equals(to_user_name)) {
					report_str = "신고대상 : " + report_user_str.getText().toString() + " - 설정에서 입력<br/>" + report_str;
					to_user_name = "";
				} else {
					to_user_name = "";
				}

				sendReport(report_str);
			}

			break;
		}
	}
	
	/** 신고하기 */
    public void sendReport(String memo) {
        
        String URL = "https://talk-server.example/" + "api/talk/insertReport.do";
        
        HashMap<String, String> msgMap = new HashMap<String, String>();
        msgMap.put("user_id", superApp.myUserId);
        msgMap.put("to_user_id", to_user_id);
        msgMap.put("to_user_name", to_user_name);
        msgMap.put("memo", memo);
        msgMap.put("memo_type", memo_type);
        
        // The 100 passed here is the message code the handler checks for.
        Nao nao = new Nao(handler, URL, mContext, 100, true);
        nao.execute(msgMap);
    }
	
	/**  Theme In Activity */
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		theme.applyStyle(android.R.style.Theme_Panel, true);
	}

	
	@Override
	protected void onDestroy() {
		
		// The input manager is fetched again through mContext before the keyboard is hidden on
		// teardown.
		imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(report_write_str.getWindowToken(), 0);
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		
		// Closes the screen directly, without the hold/fade transition that the cancel button
		// uses.
		finish();
	}

}
