/*
 * Collects a display name, gender, age and three required consents for signup, then sends them to
 * the server and acts on the reply. onCreate wires the views and stores dropdown picks in the
 * *_txt fields; onClick validates those fields in a fixed order and calls setUser, which builds
 * the request map and hands it, with the handler, to Nao. The handler reads the reply's isSuccess
 * code and then opens MainActivity, shows a duplicate-name toast, or finishes. The phone number
 * comes from the launching intent's extras.
 */
package com.weldeno.talk.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapDropDown;
import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.weldeno.talk.MainActivity;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.nao.Nao;
import com.weldeno.talk.util.CustomBootstrapStyle;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;

import java.util.HashMap;

/**
 * Acts as click listener for the submit button and the three terms labels; the all-consent box has
 * its own listener.
 */
public class JoinActivity extends AppCompatActivity implements View.OnClickListener {
	
	private static final String DEBUG_TAG = "##JoinActivity";
	
	private Context mContext;
	private SuperApplication superApp;
	
	private BootstrapEditText login_name;
	private CheckBox ykAll;
	private CheckBox yk1;
	private CheckBox yk2;
	private CheckBox yk3;
	
	private TextView yk1_text;
	private TextView yk2_text;
	private TextView yk3_text;
	
	private BootstrapButton user_login_btn;
	
	private BootstrapDropDown user_gender;
	private BootstrapDropDown user_age;
	
    /**
     * Form values read at submit time; an empty string means nothing was chosen, which is what the
     * checks in onClick reject.
     */
    private String user_name_txt = "";
    private String user_age_txt = "";
    private String user_sex_txt = "";
    private String user_nation_txt = "";
    private String user_phone_txt = "";
    private String my_nation_txt = "";
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		DLog.d(DEBUG_TAG, "#####onCreate");
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.join);
        
        mContext = this; 
        superApp = (SuperApplication)getApplicationContext();
        
        // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps preview
        // while personal details are entered.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		Toolbar toolbar = (Toolbar) findViewById(R.id.join_toolbar);
		toolbar.setTitleTextColor(superApp.textColor);
		toolbar.setTitle("회원가입");
		toolbar.showOverflowMenu();
		setSupportActionBar(toolbar);
		
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        
        Bundle extras = getIntent().getExtras();
        // The launching intent is expected to carry extras with user_phone_txt; the value is sent
        // unchanged as user_phone in setUser.
        user_phone_txt = extras.getString("user_phone_txt");
        
        // id
        login_name = (BootstrapEditText) findViewById(R.id.login_name);
        
        // ui
        CustomBootstrapStyle button_style = new CustomBootstrapStyle(mContext);
        
        user_login_btn = (BootstrapButton) findViewById(R.id.user_login_btn);
        user_login_btn.setBootstrapBrand(button_style);
        user_login_btn.setOnClickListener(this);
        
        // 약관 동의
        ykAll = (CheckBox)findViewById(R.id.ykAll);
        yk1 = (CheckBox)findViewById(R.id.yk1);
        yk2 = (CheckBox)findViewById(R.id.yk2);
        yk3 = (CheckBox)findViewById(R.id.yk3);

        yk1_text = (TextView)findViewById(R.id.yk1_text);
        yk1_text.setOnClickListener(this);
        yk2_text = (TextView)findViewById(R.id.yk2_text);
        yk2_text.setOnClickListener(this);
        yk3_text = (TextView)findViewById(R.id.yk3_text);
        yk3_text.setOnClickListener(this);

        // Checking or unchecking the all box copies its new state to each of the three terms
        // boxes; ticking a single box does not update the all box.
        ykAll.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            if(((CheckBox)v).isChecked()) {
	            	yk1.setChecked(true);
	            	yk2.setChecked(true);
	            	yk3.setChecked(true);
	            } else {
	            	yk1.setChecked(false);
	            	yk2.setChecked(false);
	            	yk3.setChecked(false);
	            }
	        }
	    });
        
        // 성별 선택
		final String[] genderArr = getResources().getStringArray(R.array.gender);
        user_gender = (BootstrapDropDown) findViewById(R.id.user_gender);
        
        user_gender.setOnDropDownItemClickListener(new BootstrapDropDown.OnDropDownItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View v, int id) {
				DLog.d(DEBUG_TAG, "gender onItemClick : " + genderArr[id]);
				
            	user_gender.setText(genderArr[id]);
            	
            	// Picking the placeholder entry clears the stored value, so onClick reports that
            	// no gender was chosen.
            	if("성별".equals(genderArr[id])){
            		user_sex_txt = "";
            	} else {
            		user_sex_txt = genderArr[id];
            	}
            }
        });
        
        // 나이 선택
		final String[] ageArr = getResources().getStringArray(R.array.age);
        user_age = (BootstrapDropDown) findViewById(R.id.user_age);
        
        user_age.setOnDropDownItemClickListener(new BootstrapDropDown.OnDropDownItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View v, int id) {
				DLog.d(DEBUG_TAG, "age onItemClick : " + ageArr[id]);
				
            	user_age.setText(ageArr[id]);
            	
            	// Same placeholder rule as gender: choosing it leaves age empty and blocks
            	// submission.
            	if("나이".equals(ageArr[id])){
            		user_age_txt = "";
            	} else {
            		user_age_txt = ageArr[id];
            	}
            }
        });
        
        login_name.addTextChangedListener(new TextWatcher() {
        	@Override
        	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        	}

        	@Override
        	public void onTextChanged(CharSequence s, int start, int before, int count) {
        	}

        	@Override
        	public void afterTextChanged(Editable s) {
    			DLog.d(DEBUG_TAG, "age s.length() : " + s.length());
        		
    	        // Only warns once the length reaches 10; the text is not cut or blocked, and every
    	        // further change at or past 10 shows the toast again.
    	        if(s.length() >= 10) {
    	        	Toast.makeText(mContext, "10자 이하로 등록 가능합니다", Toast.LENGTH_SHORT).show();
    	        }
        	}
        });
        
    }

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.user_login_btn:
				
				DLog.d(DEBUG_TAG, "#### onclick user_login_btn");
				
                // The trimmed name is kept, e.g. "  Kim " becomes "Kim"; an all-space entry
                // becomes empty and fails the next check.
                user_name_txt = Util.trim(login_name.getText().toString());
                
				DLog.d(DEBUG_TAG, "#### user_name_txt : " + user_name_txt);
				DLog.d(DEBUG_TAG, "#### y1 : " + yk1);
				
				// Checks run in order name, gender, age, then the three terms; the first failure
				// shows its toast and returns, so only one message appears per tap.
				if("".equals(Util.trim(user_name_txt))){
					Toast.makeText(mContext, "이름을 입력 하세요", Toast.LENGTH_SHORT).show();
					
					return;
				}
				
				if("".equals(Util.trim(user_sex_txt))){
					Toast.makeText(mContext, "성별을 선택 하세요", Toast.LENGTH_SHORT).show();
					
					return;
				}
				
				if("".equals(Util.trim(user_age_txt))){
					Toast.makeText(mContext, "나이를 선택 하세요", Toast.LENGTH_SHORT).show();
					
					return;
				}
				
				// 서비스 이용약관 
				if(yk1.isChecked()) {
				} else {
					Toast.makeText(mContext, "서비스 이용약관에 동의 하세요", Toast.LENGTH_SHORT).show();
	            	
	            	return;
	            }
				
				// 개인정보 취급방침 
				if(yk2.isChecked()) {
				} else {
					Toast.makeText(mContext, "개인정보 취급방침에 동의 하세요", Toast.LENGTH_SHORT).show();
	            	
	            	return;
	            }
				
				// 위치정보 이용약관 
				if(yk3.isChecked()) {
				} else {
					Toast.makeText(mContext, "위치정보 이용약관에 동의 하세요", Toast.LENGTH_SHORT).show();
	            	
	            	return;
	            }
				
				// Stored on the application object before the request is sent, so they are set
				// even if the server later rejects the signup; myPushYn is sent as noti_yn.
				superApp.myUserName = user_name_txt;
				superApp.myPushYn = "A";
				
				setUser(); // 회원가입
				
				break;

            // Each terms label opens Yk with a mode string; the third label passes yk4, not yk3.
            case R.id.yk1_text:
				DLog.d(DEBUG_TAG, "#### onclick yk1_text");
                
                Intent i = new Intent(mContext, Yk.class);
                i.putExtra("mode","yk1");
    			startActivity(i);

				break;

            case R.id.yk2_text:
                DLog.d(DEBUG_TAG, "#### onclick yk2_text");
                
                Intent ii = new Intent(mContext, Yk.class);
                ii.putExtra("mode","yk2");
    			startActivity(ii); 

				break;

            case R.id.yk3_text:
                DLog.d(DEBUG_TAG, "#### onclick yk3_text");
                
                Intent iii = new Intent(mContext, Yk.class);
                iii.putExtra("mode","yk4"); // 위치정보 이용약관
    			startActivity(iii); 

				break;

            default:
                break;
		}
	}

    @Override
    public void onResume() {
        super.onResume();
        
        DLog.d(DEBUG_TAG, "####onResume");
        
    }
    
    @Override
	protected void onNewIntent(Intent intent) {
		DLog.d(DEBUG_TAG, "########## onNewIntent()");
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return the new one; onCreate's
		// extras read is not repeated.
		setIntent(intent);
	}

	/**
	 * Handles the server reply on the main thread; only what 100, the same value given to Nao in
	 * setUser, is parsed, and any other what shows an error toast and keeps the form open.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == 100) {
				try {
					// isSuccess is read from the Result object of the JSON text in msg.obj; any
					// exception here, including a null obj, goes to the catch, which closes the
					// screen.
					String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
					
					if("01".equals(isSuccess)) { // 정상
						
						Intent it = new Intent(mContext, MainActivity.class);
		    			mContext.startActivity(it);
		    			// The fade and hold animations cover the switch, and finish removes the
		    			// join screen so back does not return to it.
		    			overridePendingTransition(R.anim.fade, R.anim.hold);
		    			finish();
		    			
					} else if("02".equals(isSuccess)) { // 이름 중복
						Toast.makeText(mContext, "이름 중복!!", Toast.LENGTH_SHORT).show();
					} else { // 중복가입유저
						Toast.makeText(mContext, "중복가입유저!!", Toast.LENGTH_SHORT).show();
						
						finish();
					}
					
				} catch(Exception e) {
					DLog.d(DEBUG_TAG, "eeeee : " + e.getMessage());
					
					Toast.makeText(mContext, "에러!!", Toast.LENGTH_SHORT).show();
					
					finish();
				}
			} else {
				Toast.makeText(mContext, "에러!!", Toast.LENGTH_SHORT).show();
			}
		}
	};
    
    public void setUser(){
    	String dominUrl = "https://talk-service.example/";
        String apiUrl = dominUrl + "api/talk/insertUser.do";
        
        // Strips line breaks so the name is sent as one line; the second pass also removes the
        // platform line separator.
        user_name_txt = user_name_txt.replaceAll("(\r\n|\r|\n|\n\r)", ""); // 라인바꿈제거
        user_name_txt = user_name_txt.replaceAll(System.getProperty("line.separator"), ""); 
        
        // Request fields for the signup call; memo, agency and mail are sent empty, and save_type
        // and app_type are fixed codes.
        HashMap userMap = new HashMap();
    	userMap.put("user_id", superApp.myUserId);      // 사용자ID
    	userMap.put("user_name", user_name_txt);        // 사용자이름
    	userMap.put("user_memo", "");                   // 사용자메모
    	userMap.put("agency_code", "");                 // 사용자대행사
    	userMap.put("user_age", user_age_txt); 	        // 사용자나이
    	userMap.put("user_sex", user_sex_txt); 	        // 사용자성별
    	userMap.put("user_nation", user_nation_txt);    // 사용자국가
    	userMap.put("user_phone", user_phone_txt);      // 사용자휴대폰번호
    	userMap.put("user_mail", "");                   // 사용자메일
    	userMap.put("save_type", "G");                  // 등록유형
    	userMap.put("app_type", "OF");                  // 구분용
    	userMap.put("locale", my_nation_txt); 	        // 사용자언어
    	userMap.put("noti_yn", superApp.myPushYn); 	    // 푸시여부
    	userMap.put("version_code", Util.getVersionCode(mContext)); // 버전코드
        
    	// The handler and the value 100 are passed along; 100 is the what value handleMessage
    	// accepts as a reply.
    	Nao submissionTask = new Nao(handler, apiUrl, JoinActivity.this, 100, true);
        submissionTask.execute(userMap);
	}
	
	@Override
    public void finish() {
		DLog.d(DEBUG_TAG, "#### finish");
		
		super.finish();
    }
	
	@Override
	protected void onDestroy() {
		DLog.d(DEBUG_TAG, "#### onDestroy");
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back does not return to the previous screen; confirming sends the task to the background
		// and removes it, closing the app, while the no button only dismisses the dialog.
		new AlertDialog.Builder(this)
		.setMessage("어플을 종료합니다")
		.setPositiveButton("예", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				moveTaskToBack(true);
				
				finishAndRemoveTask();
			}
		}).setNegativeButton("아니오", null).show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		DLog.d(DEBUG_TAG, "########## CamActivity onActivityResult() : " + requestCode + " / " + resultCode);
		
	}
	
}
