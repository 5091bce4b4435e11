/*
 * Shows and edits the current user's profile and handles account withdrawal. When the view is
 * created, it requests the point balance through NaoJson and the profile through Retrofit, and the
 * profile reply fills the nickname field and the age dropdown. Saving validates the nickname, the
 * memo kept from the profile load and the age. It then posts an update whose reply comes to
 * handler as code 200; on success the SuperApplication fields are updated, a point toast may show
 * and the host activity finishes. Withdrawal asks for confirmation and posts a request answered as
 * code 300; on success it clears stored messages and exits the process.
 */
package com.weldeno.talk.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapDropDown;
import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.JsonObject;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.nao.Nao;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.nao.NaoService;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.view.MyAllViewActivity;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class MyProfileFragment extends Fragment implements View.OnClickListener   {
	private static final String DEBUG_TAG="##MyProfileFragment";    
	private Context mContext; 
	private SuperApplication superApp = null; 
	private BootstrapButton  user_save_btn , config_out_btn;	
	private BootstrapEditText update_user_name;
	private BootstrapDropDown update_user_age;
	/**
	 * These fields hold the values that updateUser sends. user_memo is set only by the profile
	 * load, and bestCheck is never reassigned, so it is always sent as "0".
	 */
	private String user_name ="", user_memo = "" , user_age = "" , bestCheck = "0" , point = "0", user_bbs_point ;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_all_view_profile, container, false);
		
		mContext = getActivity();	
		superApp  = (SuperApplication)getActivity().getApplication();
		
        final String[] ageArr  = getResources().getStringArray(R.array.age);	
        
        update_user_age = (BootstrapDropDown) view.findViewById(R.id.update_user_age);
        // Picking an entry stores it in user_age. Picking the placeholder label clears user_age to
        // empty, but the dropdown still shows the label text, which onClick rejects on save.
        update_user_age.setOnDropDownItemClickListener(new BootstrapDropDown.OnDropDownItemClickListener() {					
              @Override
              public void onItemClick(ViewGroup parent, View v, int id) {
                  DLog.d(DEBUG_TAG , "age onItemClick : "+ ageArr[id]);                  
                  update_user_age.setText(ageArr[id]);     
                  if("나이".equals(ageArr[id])){
                  	  user_age = "";                  	
                  }else{
                  	  user_age = ageArr[id];  
                  }
              }
         });
        user_save_btn = (BootstrapButton) view.findViewById(R.id.user_profile_save_btn);        
        user_save_btn.setOnClickListener(this);        
        
        config_out_btn = (BootstrapButton) view.findViewById(R.id.config_out_btn);        
        config_out_btn.setOnClickListener(this);
        
        update_user_name = (BootstrapEditText) view.findViewById(R.id.update_user_name);

        update_user_name.addTextChangedListener(new TextWatcher() {
        	@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				DLog.d(DEBUG_TAG, "age s.length() : " + s.length());
				// This only warns above 10 characters. The text itself is not cut or blocked.
				if(s.length() > 10){
					Toast.makeText( mContext, "10자 이하로 등록 가능합니다", Toast.LENGTH_SHORT).show();
				}
			}
        });
        
        // Both loads are asynchronous and independent of each other, so their replies may arrive
        // in either order.
        getPoint(); 
        getUserInfo(superApp.myUserId); 
        return view;
	}	

	private void getUserInfo(String user_id) {
		  // Retrofit asks converters in the order they are added. The Scalars converter goes first
		  // so the String request body is sent as plain text, and Gson then parses the JsonObject
		  // response.
		  Retrofit retrofit = new Retrofit.Builder()
			        .baseUrl("https://api.example/")
					.addConverterFactory(ScalarsConverterFactory.create())
			        .addConverterFactory(GsonConverterFactory.create())
			        .build();
			
			NaoService retrofitExService = retrofit.create(NaoService.class);
													
			JSONObject clientPara = new JSONObject();
			clientPara.put("user_id", user_id);						
			JSONObject jsonObject = new JSONObject();		
			jsonObject.put("clientPara", clientPara);

			// The body is the JSON text {"clientPara":{"user_id":...}}, the same envelope the
			// NaoJson requests use.
			Call<JsonObject> call = retrofitExService.getUserInfo(jsonObject.toString());
			call.enqueue(new retrofit2.Callback<JsonObject>() {
			
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				
				if (response.isSuccessful()) {	
					JsonObject mResponse = response.body();          		
              		if (mResponse != null) {
              			DLog.d(DEBUG_TAG , "======================================");
              			
              			// The Gson JsonObject is turned back into text and parsed again with
              			// json-simple, so its values are read with get and toString.
              			JSONObject myobj = (JSONObject) JSONValue.parse(String.valueOf(mResponse));	
              	        JSONObject  myResult = (JSONObject) myobj.get("Result");
              	      
              	        String isSuccess = myResult.get("isSuccess").toString();				

              	        // Only code "01" fills the fields and widgets; any other code leaves the
              	        // defaults and shows nothing.
              	        if("01".equals(isSuccess)) {
              	        	user_memo = myResult.get("talk_contents").toString();
              	        	user_name = myResult.get("user_name").toString();
              	        	user_age = myResult.get("user_age").toString();              	        	
              	        	user_bbs_point = myResult.get("user_bbs_point").toString();              	        	
              	        	
              	        	update_user_name.setText(user_name);
              	        	update_user_age.setText(user_age);              	        	               	                        	                       
              	        }
              		}    			
				}		
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				
				 DLog.d(DEBUG_TAG, "@@@@@@onFailure");
				 // A network or conversion failure only shows an error toast, and the fields keep
				 // their defaults.
				 Toast.makeText( mContext, "오류!!", Toast.LENGTH_SHORT).show();
			}		
		});
	}		
	
	private void getPoint() { 
		try{
			JSONObject jsonObject = new JSONObject();   
			JSONObject clientPara = new JSONObject();
			
			String url = "https://api.example/" + "api/talk/getPoint.json";
			
			clientPara.put("user_id", superApp.myUserId);			
			jsonObject.put("clientPara", clientPara);
			
			// Code 100 sends the reply to the point branch of handler.
			new NaoJson(handler,url, mContext, true , 100).execute(
                          jsonObject
                        ); 				
		}catch (Exception e) {
			DLog.d(DEBUG_TAG, "error : " + e.getMessage());
		}
 	}    
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		DLog.d(DEBUG_TAG, "handler : " + msg);
		
		RequestOptions options = new RequestOptions().placeholder(R.drawable.woman);	

			if (msg.what == 100) {
				String isSuccess = Util.jsonParser(msg.obj.toString(), "Result","isSuccess");
				// A reply other than "01" resets point to "0" rather than keeping a previous
				// value.
				if ("01".equals(isSuccess)) {	
				   point = Util.jsonParser(msg.obj.toString(), "Result", "point");			   
				} else {	
				   point = "0";
				}      
				 DLog.d(DEBUG_TAG , "point : " + point);
				
			} else if (msg.what == 200) {
			        
				String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess"); 
				 // The app-wide fields are copied only after the server accepts the update, so a
				 // rejected save leaves superApp.myUserName as it was.
				 if ("01".equals(isSuccess)) {
					 superApp.myUserName = user_name;
					 superApp.myTalkMemo = user_memo;
					 superApp.myUserAge = user_age;

					 String point_save = Util.jsonParser(msg.obj.toString(), "Result", "point_save"); 
					 // point_save selects the toast: Y1 reports points awarded, Y2 reports the
					 // balance limit from DAY_LIMIT_POINT, and N reports today's award as already
					 // used. Any other value shows no toast, and the activity finishes in every
					 // success case.
					 if("Y1".equals(point_save)){
						 Toast.makeText( mContext, "포인트가 적립 되었습니다", Toast.LENGTH_SHORT).show();
					 }else if("Y2".equals(point_save)){
						 Toast.makeText( mContext, "보유한 포인트가 " + SuperApplication.DAY_LIMIT_POINT + " 이하일때 적립 가능합니다", Toast.LENGTH_SHORT).show();
					 }else if("N".equals(point_save)){					 
						 Toast.makeText( mContext, "금일은 1회 적립을 했습니다", Toast.LENGTH_SHORT).show();
					 }	       	
					 
					 ((MyAllViewActivity)getActivity()).finish();
					 
				 }else {
					 String errorCode = Util.jsonParser(msg.obj.toString(), "Result", "errorCode"); 	
					   // errorCode "0002" is the duplicate-nickname case; every other failure
					   // shows a generic error toast.
					   if("0002".equals(errorCode)){
						 Toast.makeText( mContext, "닉네임 중복!! 다른 닉네임을 입력 하세요.", Toast.LENGTH_SHORT).show();
					   }else{
						 Toast.makeText( mContext, "오류!!", Toast.LENGTH_SHORT).show();
					   }		
				   }
			} else  if(msg.what == 300) {
	        	 // 회원 탈퇴 처리
	        	 String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                		
	        	 if("01".equals(isSuccess)) { 	
	        		 // Local messages are deleted first. finishAffinity then closes this task's
	        		 // activities, and System.exit(0) ends the process, so no code after it runs.
	        		 superApp.mDbManager.deleteAllMsg();	 
	        		 Toast.makeText( mContext, "회원 탈퇴 처리 완료!!", Toast.LENGTH_SHORT).show();		
	        		 ActivityCompat.finishAffinity((Activity)mContext);
	        		 System.runFinalization();
	        		 System.exit(0);         		    			
	        	 }else{
	        		 Toast.makeText( mContext, "오류!!", Toast.LENGTH_SHORT).show();
	        	 }
	         }		 
		}		
	};	
	
	public void updateUser() {
		String url = "https://api.example/" + "api/talk/updateUser.do";
		
		HashMap userMap = new HashMap();
		userMap.put("user_id", superApp.myUserId);
		// Both the current app-wide name and the edited name are sent, and superApp.myUserName is
		// overwritten only by the success branch for code 200.
		userMap.put("user_name", superApp.myUserName);
		userMap.put("user_name_new", user_name);
		userMap.put("user_memo", user_memo);
		userMap.put("bestCheck", bestCheck);
		userMap.put("user_age", user_age);
			
		// The reply arrives in handler as code 200.
		new Nao(handler, url, mContext, 200 , true).execute(userMap);		
	}
	
	public void userOut() {  
		Toast.makeText( mContext, "탈퇴시 모든 데이터는 삭제됩니다.", Toast.LENGTH_SHORT).show();
		// The request is sent only when the positive button is tapped; the negative button only
		// closes the dialog.
		new AlertDialog.Builder(mContext)
				.setMessage("회원 탈퇴 합니다.\n.")
				.setPositiveButton("예",	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
								String url = "https://api.example/" + "api/talk/userOut.do";
								HashMap userMap = new HashMap();							
								userMap.put("user_id", superApp.myUserId);
								DLog.d(DEBUG_TAG, "#### userMap : " + userMap);
								
								// Uses the four-argument Nao constructor, unlike updateUser, and
								// the reply comes to handler as code 300.
								new Nao(handler, url, mContext , 300).execute(userMap);					
							}
						}
				).setNegativeButton("아니오", null).show();
	}	
	
	@Override
 	public void onClick(View v) {
       switch (v.getId()) {         
       case R.id.user_profile_save_btn:
       		DLog.d(DEBUG_TAG , "======================================0000");
       		// These locals shadow the fields. The fields are assigned only after every check
       		// passes, so a rejected save leaves them as they were loaded.
       		String user_name = Util.trim(update_user_name.getText().toString());           		
       		String user_age = Util.trim(update_user_age.getText().toString());
       		
       		DLog.d(DEBUG_TAG , "======================================00002");
         	if("".equals(Util.trim(user_name))){
         	     Toast.makeText( mContext, "닉네임을 입력하세요", Toast.LENGTH_SHORT).show();       
         	}else if("".equals(Util.trim(user_memo))){
       			 Toast.makeText( mContext, "토크를 입력하세요", Toast.LENGTH_SHORT).show();
         	}else if("연령".equals(Util.trim(user_age)) || "나이".equals(Util.trim(user_age)) || "".equals(Util.trim(user_age))){
       	     	 Toast.makeText( mContext, "나이를 선택하세요", Toast.LENGTH_SHORT).show();
       	    }else{
       	     	 this.user_name = Util.trim(user_name);
       	     	 this.user_age = Util.trim(user_age);
       	 	     updateUser();
       	    }
        break;
       
        
       case R.id.config_out_btn:
    	   	   DLog.d(DEBUG_TAG , "======================================config_out_btn");
    	   	   userOut();
    	   	break;
    	   
       }		
	}	
}
