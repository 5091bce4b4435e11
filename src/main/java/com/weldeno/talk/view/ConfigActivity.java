/*
 * Settings screen that loads the user's notification choice from the server, shows it as two
 * checkboxes that exclude each other, and saves each change both locally and to the server.
 * onCreate builds the toolbar, buttons and checkbox listeners, then calls getData, whose reply
 * reaches handler under code 100 and sets the boxes. A click on either box runs setConfig, which
 * derives strPushYn from the boxes, writes preferences and calls updateConfig for the server
 * update. The fields strPushYn and strAddrYn are shared by handler, setConfig and updateConfig.
 * The version button opens the store listing, and the withdrawal button confirms, then posts a
 * request whose code 300 reply clears local messages and ends the process.
 */
package com.weldeno.talk.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapText;
import com.google.gson.JsonObject;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.nao.Nao;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.nao.NaoService;
import com.weldeno.talk.util.CustomBootstrapStyle;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;
import com.preference.PowerPreference;
import com.preference.Preference;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 
 * 설정 페이지
 * 
 * 
 * */
public class ConfigActivity extends AppCompatActivity implements View.OnClickListener {
    private Context mContext;

    private final static String DEBUG_TAG = "##ConfigActivity";

    private CheckBox check_none;
    private CheckBox check_ring;
    private SuperApplication superApp;
    /**
     * Holds "A" when the ring box is chosen and "N" when the none box is; it stays empty until the
     * load reply arrives or a box is clicked.
     */
    private String strPushYn = "";
    /**
     * Starts at "Y" and is replaced only by the load reply's "recommend" value; setConfig and
     * updateConfig send it back unchanged, so saving the notification choice keeps the stored
     * recommend setting.
     */
    private String strAddrYn = "Y";

	// 100: 사용자 설정 조회, 300: 회원 탈퇴
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Code 100 carries the settings reply requested by getData, and code 300 carries the
			// withdrawal reply requested by userOut; any other code is ignored.
			DLog.d(DEBUG_TAG, "handler : " + msg);
			if (msg.what == 100) {
				String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
				// Only the "01" success code applies the reply; on any other value the boxes keep
				// their layout defaults.
				if("01".equals(isSuccess)) {
					strPushYn =  Util.jsonParser(msg.obj.toString(), "Result", "noti_yn" );	
					strAddrYn =  Util.jsonParser(msg.obj.toString(), "Result", "recommend" );	
					
					superApp.myPushYn = strPushYn;

					// Writes the same three keys as setConfig, and myConnectPush is copied from
					// whatever the application already holds.
					Preference defult = PowerPreference.getDefaultFile();
					defult.putString("myPushYn" , superApp.myPushYn );
					defult.putString("myConnectPush", superApp.myConnectPush);
					defult.putString("myAddrYn", strAddrYn);
					
					
					// A noti_yn other than "N" or "A" leaves both boxes untouched.
					if( "N".equals(strPushYn) ) {
						check_none.setChecked(true);
						check_ring.setChecked(false);
						
					} else if ("A".equals(strPushYn) ) {
						check_none.setChecked(false);
						check_ring.setChecked(true);
					}
				}
				
				
			} 
			
			else if (msg.what == 300) {
				String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
				if("01".equals(isSuccess)) {
					// Local messages are deleted before the process ends, so nothing from this
					// account remains in the message store.
					superApp.mDbManager.deleteAllMsg();
					Toast.makeText(mContext, "회원 탈퇴 처리 완료!!", Toast.LENGTH_SHORT).show();
				
					// finishAffinity closes every activity in this task, and System.exit then ends
					// the process so no in-memory user state outlives the withdrawal.
					ActivityCompat.finishAffinity((Activity) mContext);

					System.runFinalization();
					System.exit(0);

				}else {
					Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
				}
			}

		}
	};

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
            setContentView(R.layout.config_sub);

			mContext = this;
			superApp = (SuperApplication) getApplicationContext();
			
            // FLAG_SECURE blocks screenshots and hides this screen's content in the recent-apps
            // view.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            
			//-------------------------------------------------------
            //|  Bootstrap     
            //---------------------------------------------------------	
			
			Toolbar toolbar = (Toolbar) findViewById(R.id.config_toolbar);
			toolbar.setTitleTextColor(Color.parseColor("#000000"));
            toolbar.setTitle("설정");
			toolbar.showOverflowMenu();
            setSupportActionBar(toolbar);
			// The bar colour comes from the application-wide actionBarColor, so every screen using
			// it matches.
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			        finish();
				}
			});
			
			CustomBootstrapStyle button_style = new CustomBootstrapStyle(mContext);
	        
	        BootstrapButton config_version_btn = (BootstrapButton) findViewById(R.id.config_version_btn);
	        config_version_btn.setBootstrapBrand(button_style);
	        // The label embeds the installed version name returned by Util.getVersionName.
	        BootstrapText version_text = new BootstrapText.Builder(mContext)
						.addText("버전정보( Var." + Util.getVersionName(mContext) + " )")
						.build();
	        config_version_btn.setBootstrapText(version_text);
	        config_version_btn.setOnClickListener(this);
			
	        BootstrapButton config_out_btn = (BootstrapButton) findViewById(R.id.config_out_btn);
	        config_out_btn.setBootstrapBrand(button_style);
	        config_out_btn.setOnClickListener(this);
			
            check_ring = (CheckBox) findViewById(R.id.config_ring);
            check_none = (CheckBox) findViewById(R.id.config_none);
            
            // The two listeners keep exactly one box checked after any click: clicking a box that
            // becomes checked unchecks the other, and unchecking it checks the other.
            check_ring.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					
					// Unchecking ring forces none on, so this box never leaves both unchecked.
					if (((CheckBox) v).isChecked()) {
						check_none.setChecked(false);
					} else {
						check_none.setChecked(true);
					}
					
					// Each click saves immediately, so one click produces one preference write and
					// one server request.
					setConfig();
                }
            });
            check_none.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Mirrors the ring listener, so unchecking none turns ring on.
                	if(((CheckBox) v).isChecked()) {
	                	check_ring.setChecked(false);	
                	} else{
	                	check_ring.setChecked(true);	
                	}
					
					setConfig();
                }
            });
            
            // Called after the listeners and fields are set, because the reply's handler writes to
            // check_none and check_ring.
            getData();
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.config_out_btn:
			userOut();
			break;
		case R.id.config_version_btn:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Opens the store listing for the package named by SuperApplication.STRPACKAGENAME
			// through a market URI.
			intent.setData(Uri.parse("market://details?id="+ SuperApplication.STRPACKAGENAME));
			startActivity(intent);
			
			break;
			
		default:
			break;
		}
	}

	//----------------------------------
	//|  설정 저장
	//----------------------------------	
    public void setConfig() {

        // The none box is tested last, so it would win if both were checked; with the listeners
        // above only one is. If neither were checked, strPushYn keeps its previous value.
        if(check_ring.isChecked() == true) {
        	strPushYn = "A";
        }

        
        if(check_none.isChecked() == true) {
        	strPushYn = "N";
        }

		superApp.myPushYn = strPushYn;

        // Uses the same keys as the load branch in handler, so both paths leave the preferences in
        // the same shape.
        Preference defult = PowerPreference.getDefaultFile();
		defult.putString("myPushYn" , superApp.myPushYn );
		defult.putString("myConnectPush", superApp.myConnectPush);
		defult.putString("myAddrYn", strAddrYn);
        
        updateConfig();
    }
    
	public void updateConfig() {
//-------------------------------------
//|  Retrofit 적용				 	    
//---------------------------------------


		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl("https://chat-server.example/")
				.addConverterFactory(GsonConverterFactory.create())
				.build();
		  
		NaoService retrofitExService = retrofit.create(NaoService.class);

		// The request body keys are user_id, noti_yn and recommend, taken from the application's
		// user id and the two fields.
		HashMap<String, Object> msgMap = new HashMap<String, Object>();
		msgMap.put("user_id", superApp.myUserId);
		msgMap.put("noti_yn" , strPushYn);
		msgMap.put("recommend" , strAddrYn);

		Call<JsonObject> call = retrofitExService.updateConfig(msgMap);
		
		// enqueue runs the request off the main thread, and Retrofit on Android delivers the
		// callbacks on the main thread, which is why the Toast can be shown directly.
		call.enqueue(new Callback<JsonObject>() {
		@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {					
				if(response.isSuccessful()) { // 정상적으로 통신 성공
					JsonObject body = response.body();
					if (body != null) {
						// The Gson body is turned back into text and parsed with json-simple to
						// reach Result.isSuccess; a non-2xx reply or a null body produces no
						// message.
						final JSONObject json = (JSONObject) JSONValue.parse(String.valueOf(body));
						JSONObject result = (JSONObject)json.get("Result");
						String isSuccess = result.get("isSuccess").toString();						
						
						if("01".equals(isSuccess)) {
							Toast.makeText(mContext, "설정변경완료!!", Toast.LENGTH_SHORT).show();								
						}else {
							DLog.e(DEBUG_TAG,"오류");
						}						

					}

				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				// A failure is only logged, and the preferences written by setConfig are not
				// rolled back, so the local and server values can differ afterwards.
				DLog.d(DEBUG_TAG,"@@@@@@onFailure");
				}
			});

	}	
	
	/*
	 * 사용자 설정 정보 GET
	 */
	private void getData() {

		try {

			String url = "https://chat-server.example/" + "api/talk/getUserInfo.json";
			JSONObject clientPara = new JSONObject();
			JSONObject jsonObject = new JSONObject();

			clientPara.put("user_id", superApp.myUserId);

			jsonObject.put("clientPara", clientPara);
			// The code 100 passed here matches the handler branch that reads the settings reply.
			new NaoJson(handler, url, mContext, false, 100).execute(jsonObject);

		} catch (Exception e) {
			DLog.d(DEBUG_TAG, "error : " + e.getMessage());
		}
	}
	
	
	public void userOut() {
		
		// The warning toast appears together with the confirmation dialog, before the user
		// chooses.
		Toast.makeText(mContext, "탈퇴시 별,포인트는 소멸 되며 환불되지 않습니다.", Toast.LENGTH_SHORT).show();
    	new AlertDialog.Builder(mContext)
    	.setMessage("회원 탈퇴 합니다.\n15일 후 재가입 가능합니다.")
    	.setPositiveButton("예", new DialogInterface.OnClickListener() {
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    		// The request is sent only from the positive button; the negative button has no
	    		// listener and just dismisses the dialog.
	    		String url = "https://chat-server.example/" + "api/talk/userOut.do";

	    		HashMap userMap = new HashMap<String, HashMap>();
			    	userMap.put("user_id", superApp.myUserId);
			    	DLog.d(DEBUG_TAG, "#### userMap : " + userMap);

	    			// The code 300 selects the withdrawal branch in handler.
	    			new Nao(handler, url, mContext, 300).execute(userMap);
	    	}
    	})
    	.setNegativeButton("아니오", null)
    	.show();
	}
	@Override
	public void finish() {
		// Logs every close, whether from the toolbar's up arrow or elsewhere.
		DLog.d(DEBUG_TAG, "#### finish");
		super.finish();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
