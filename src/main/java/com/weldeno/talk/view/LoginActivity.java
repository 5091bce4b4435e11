/*
 * Drives a login screen: the user types an ID, the activity posts it to a user-lookup endpoint,
 * and one shared Handler receives each reply. Every request carries a message code, 100 for the
 * account lookup and 200 for the point/settings lookup, and the Handler branches on that code. A
 * valid account ("Y") fills the SuperApplication instance and preferences. This must happen before
 * the second request, because that request reads the stored user ID. A successful second reply
 * copies settings into static SuperApplication fields, opens HomeActivity and finishes this
 * screen.
 */
package com.weldeno.talk.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.util.CustomBootstrapStyle;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;
import com.preference.PowerPreference;
import com.preference.Preference;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Acts as its own click listener; only the login button is wired to it.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
	private static final String DEBUG_TAG = "##LoginActivity";
    private BootstrapEditText start_user_id;
	private BootstrapButton join_btn,login_btn;
	private Context mContext;
	/**
	 * Holds the ID as typed and trimmed at click time. It is kept in a field because the Handler
	 * copies it into the application state when the lookup succeeds.
	 */
	private String user_id_txt="";
	private SuperApplication superApp;
	private int versionCode = 0;
	private String user_cnt , userImage = "";
	/**
	 * Set when the settings reply reports a positive now_point_cnt; no path here resets it to
	 * false.
	 */
	private boolean isNowPoint = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DLog.d(DEBUG_TAG,"#####onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		mContext = this ;
		superApp = (SuperApplication)getApplicationContext();
        // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps preview.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

		Toolbar toolbar = (Toolbar) findViewById(R.id.login_toolbar);
		toolbar.setTitleTextColor(superApp.textColor);
		toolbar.setTitle("로그인");
		toolbar.showOverflowMenu();
		setSupportActionBar(toolbar);

		getSupportActionBar().setBackgroundDrawable( new ColorDrawable( superApp.actionBarColor ) ) ;
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		// Integer.parseInt throws NumberFormatException if the version string is not a plain
		// integer, which would abort onCreate.
		versionCode = Integer.parseInt(Util.getVersionCode(mContext));
		start_user_id = (BootstrapEditText) findViewById(R.id.start_user_id);

		CustomBootstrapStyle button_style = new CustomBootstrapStyle(mContext);

		login_btn = (BootstrapButton) findViewById(R.id.login_btn);
		login_btn.setBootstrapBrand(button_style);
		login_btn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.login_btn:
				DLog.d(DEBUG_TAG,"#### onclick login_btn");
				// An ID made only of spaces trims to empty and gets the "enter ID" toast instead
				// of a request.
				user_id_txt = Util.trim(start_user_id.getText().toString());
				if(!"".equals(Util.trim(user_id_txt))){
					// Set to "A" before the request; a "Y" reply overwrites it with the server's
					// noti_yn value.
					superApp.myPushYn = "A";
					login(user_id_txt);
				}else{
					Toast.makeText(mContext, "ID를 입력 하세요", Toast.LENGTH_SHORT ).show();
				}
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		DLog.d(DEBUG_TAG,"####onResume");
	}

	/**
	 * Builds {"clientPara": {...}} and sends it with code 100, so the reply arrives in the
	 * Handler's first branch. Any exception while building or starting the request is dropped, and
	 * the screen stays unchanged.
	 */
	public void login(String user_id) {
		JSONObject jsonObject;
		JSONObject clientPara;
		String url ;
		
		try {
			jsonObject = new JSONObject();
			clientPara = new JSONObject();
			url = "https://talk.example/" + "api/talk/getUser.json";
			clientPara.put("user_id", user_id);
			clientPara.put("user_mail","");
			// Sent as a string; for example, version code 12 becomes "12".
			clientPara.put("version_code", versionCode+"");
			clientPara.put("app_type", "OF");

			jsonObject.put("clientPara",clientPara);

			new NaoJson(handler, url, this,false,100).execute(jsonObject);
		}catch (Exception e) {}
	}

	/**
	 * Sends the user ID already stored in superApp, with code 200. It depends on the code-100
	 * branch having set myUserId first; otherwise the lookup would carry a stale or empty ID.
	 */
	public void getSetupPoint () {
		JSONObject jsonObject;
		JSONObject clientPara;
		String url ;

		jsonObject = new JSONObject();
		clientPara = new JSONObject();
		url = "https://talk.example/" + "api/talk/getHomePoint.json";
		clientPara.put("user_id",superApp.myUserId);
		jsonObject.put("clientPara",clientPara);

		new NaoJson(handler,url, this,false,200).execute(jsonObject);
	}

	/**
	 * A Handler created without a Looper argument binds to the thread that builds the activity.
	 * The callbacks therefore run on the main thread, where they can show toasts and start
	 * activities.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			if (msg.what == 100) {
				// "00" means the account lookup failed; any other value, including a missing one,
				// falls through to the use_yn check.
				String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
				DLog.d(DEBUG_TAG, "isSuccess : " + isSuccess);
				if("00".equals(isSuccess)){
					Toast.makeText(mContext, "계정을 확인 하세요(login error)", Toast.LENGTH_SHORT).show();
				}else{
					String use_yn = Util.jsonParser(msg.obj.toString(), "Result", "use_yn");
					// "N" and "X" both just show the login error and keep the screen open; a
					// use_yn not matched below shows nothing.
					if ("N".equals(use_yn)) {
						Toast.makeText(mContext, "계정을 확인 하세요(login error)", Toast.LENGTH_SHORT).show();
					}else if ("X".equals(use_yn)) {
						Toast.makeText(mContext, "계정을 확인 하세요(login error)", Toast.LENGTH_SHORT).show();
					}else if ("A".equals(use_yn)) { // ADMIN에 의한 Block
						Toast.makeText(mContext, "관리자에 의해 차단되었습니다", Toast.LENGTH_SHORT).show();
						((Activity) mContext).finish();
					}else if ("Y".equals(use_yn)) {
						superApp.isBlock = false;
						superApp.myUserId = user_id_txt;
						superApp.myUserName = Util.jsonParser(msg.obj.toString(), "Result", "user_name");
						superApp.myUserSex = Util.jsonParser(msg.obj.toString(), "Result", "user_sex");
						superApp.myUserAge = Util.jsonParser(msg.obj.toString(), "Result", "user_age");
						superApp.myPushYn = Util.jsonParser(msg.obj.toString(), "Result", "noti_yn");
						superApp.myConnectPush = Util.jsonParser(msg.obj.toString(), "Result", "connect_push");
						superApp.myInappCount = Util.jsonParser(msg.obj.toString(), "Result", "inapp_cnt");
						// Appends to the existing static filter string instead of replacing it, so
						// each successful login adds another filter_str.
						SuperApplication.FILTER = SuperApplication.FILTER + Util.jsonParser(msg.obj.toString(), "Result", "filter_str");
						SuperApplication.MY_SMS_AUTH = Util.jsonParser(msg.obj.toString(), "Result", "sms_auth");

						// Writes the push and profile settings to the default PowerPreference
						// file, so they are kept beyond the in-memory application object.
						Preference default_file =  PowerPreference.getDefaultFile();
						default_file.putString("myPushYn", superApp.myPushYn);
						default_file.putString("myUserSex", superApp.myUserSex);
						default_file.putString("myConnectPush", superApp.myConnectPush);
						default_file.putString("myInappCount", superApp.myInappCount);

						// Chains the second request only after myUserId has been set above.
						getSetupPoint();
					}
				}
			}else if (msg.what == 200) {

					JSONObject result = null;
					// Every key read below is dereferenced with toString(), so a reply missing
					// "Result" or any listed key throws NullPointerException in this branch.
					JSONObject object = (JSONObject) JSONValue.parse(msg.obj.toString());
					result = (JSONObject) object.get("Result");
					String isSuccess = result.get("isSuccess").toString();
					DLog.d(DEBUG_TAG,"=======isSuccess : "+isSuccess);

					// Any isSuccess other than "01" leaves the user on this screen with no
					// message.
					if ("01".equals(isSuccess)) {

						String user_point = result.get("user_point").toString();
						String user_r = result.get("user_r").toString();
						String block_cnt = result.get("block_cnt").toString();
						String now_point_cnt = result.get("now_point_cnt").toString();

						DLog.d(DEBUG_TAG,"=======now_point_cnt : "+now_point_cnt);

						user_cnt = result.get("user_cnt").toString();

						DLog.d(DEBUG_TAG,"=======user_cnt : "+user_cnt);

						String talk_day_point = result.get("talk_day_point").toString();
						String day_login_point = result.get("day_login_point").toString();
						String day_limit_point = result.get("day_limit_point").toString();

						String talk_msg_out_point = result.get("talk_msg_out_point").toString();
						String cam_msg_out_point = result.get("cam_msg_out_point").toString();

						String cam_out_user_point = result.get("cam_out_user_point").toString();
						String cam_out_start_point = result.get("cam_out_start_point").toString();

						String cam_in_user_point = result.get("cam_in_user_point").toString();

						String photo_seq = result.get("photo_seq").toString();
						String user_sex = result.get("user_sex").toString();
						String sms_auth = result.get("sms_auth").toString();
						userImage = result.get("user_image").toString();
						String user_memo = result.get("user_memo").toString();

						String cam_out_best = result.get("cam_out_best").toString();
						String cam_out_badge = result.get("cam_out_badge").toString();
						String phone_msg_out_point = result.get("phone_msg_out_point").toString();
						String phone_out_start_point = result.get("phone_out_start_point").toString();
						String phone_out_user_point = result.get("phone_out_user_point").toString();

						String phone_in_user_point = result.get("phone_in_user_point").toString();

						String group_20 = result.get("group_20").toString();
						String group_30 = result.get("group_30").toString();
						String group_50 = result.get("group_50").toString();
						String group_in = result.get("group_in").toString();

						// For example, "3" sets the flag and "0" leaves it unchanged; a
						// non-numeric value throws NumberFormatException.
						if(Integer.parseInt(now_point_cnt)>0){
							isNowPoint = true;
						}

						superApp.myUserSex = user_sex;
						superApp.myUserPoint = user_point;
						superApp.myMemo = user_memo;

						// Fills the stored sex only if it is blank, so the value saved in the
						// code-100 branch normally stays.
						if("".equals(Util.trim(PowerPreference.getDefaultFile().getString("myUserSex")))){
							Preference default_file =  PowerPreference.getDefaultFile();
							default_file.putString("myUserSex", user_sex);
						}

						SuperApplication.MY_POINT = user_point;
						SuperApplication.OUT_POINT = talk_msg_out_point;
						SuperApplication.OUT_VC_POINT = cam_msg_out_point;
						SuperApplication.IN_CAM_STAR = cam_in_user_point;
						SuperApplication.OUT_VC_START_POINT = cam_out_start_point;
						SuperApplication.OUT_VC_LIVE_POINT = cam_out_user_point;
						SuperApplication.TALK_DAY_POINT = talk_day_point;
						SuperApplication.DAY_LOGIN_POINT = day_login_point;
						SuperApplication.DAY_LIMIT_POINT = day_limit_point;
						SuperApplication.MY_PHOTO_SEQ = photo_seq;
						SuperApplication.MY_SMS_AUTH = sms_auth;

						SuperApplication.CAM_OUT_BEST = cam_out_best;
						SuperApplication.CAM_OUT_BADGE = cam_out_badge;
						SuperApplication.OUT_PHONE_POINT = phone_msg_out_point;
						SuperApplication.OUT_PHONE_START_POINT = phone_out_start_point;
						SuperApplication.OUT_PHONE_LIVE_POINT = phone_out_user_point;
						SuperApplication.IN_PHONE_STAR = phone_in_user_point;
						SuperApplication.GROUP_20 = group_20;
						SuperApplication.GROUP_30 = group_30;
						SuperApplication.GROUP_50 = group_50;
						SuperApplication.GROUP_IN = group_in;

						// HomeActivity starts before this activity finishes, so the login screen
						// leaves the back stack; the fade/hold pair animates the switch.
						Intent it = new Intent(mContext, HomeActivity.class);
						mContext.startActivity(it);
						overridePendingTransition(R.anim.fade, R.anim.hold);
						((Activity) mContext).finish();

					}
				}else{
					// Reached for any message code other than 100 or 200.
					Toast.makeText(mContext, "에러!!", Toast.LENGTH_SHORT).show();
				}
		};
	};
	
	@Override
	public void finish() {
		DLog.d(DEBUG_TAG,"#### finish");
        super.finish();
    }   
	
	 @Override
	 protected void onDestroy() {
		DLog.d(DEBUG_TAG,"#### onDestroy");
       super.onDestroy();
	 }
	 
	 @Override
	public void onBackPressed() {
		// Asks before leaving. "예" sends the task to the background and finishes it, removing it
		// from recents, while "아니오" just dismisses the dialog.
		new AlertDialog.Builder(this)
		.setMessage("어플을 종료합니다")
		.setPositiveButton("예", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				moveTaskToBack(true);
				finishAndRemoveTask();
			}
		}).setNegativeButton("아니오",null).show();
	}
}
