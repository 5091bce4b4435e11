/*
 * Lists the signed-in user's questions with their answers, and lets the user send a new question.
 * mDataList is the list given to QnAAdapter. Every onResume calls getData, and the reply with code
 * 100 clears the list and refills it with one map per entry. sendMsg posts with code 200; when
 * that code returns, the handler clears the list and calls getData again, so the new question
 * appears after a fresh load. All replies come back through the one handler, which routes them by
 * message code.
 */
package com.weldeno.talk.view;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.adapter.QnAAdapter;
import com.weldeno.talk.nao.Nao;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.util.CustomBootstrapStyle;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class QnAActivity extends ListActivity implements View.OnClickListener {
	private static final String DEBUG_TAG = "##QandaActivity";

	private String nowTime = "";

	private QnAAdapter qnaAdapter;
	private Context mContext;
	private ArrayList<HashMap> mDataList;
	private SuperApplication superApp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		// The no-title feature must be requested before setContentView, or the window throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.qna);
  
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		
		superApp  = (SuperApplication)getApplicationContext();
		mContext  = this;
		
		CustomBootstrapStyle button_style = new CustomBootstrapStyle(mContext);
		
		// 메시지 보내기 버튼
        BootstrapButton qna_send_btn = (BootstrapButton) findViewById(R.id.qna_send_btn);
        qna_send_btn.setBootstrapBrand(button_style);
        
        qna_send_btn.setOnClickListener(this);
		
		mDataList = new ArrayList<HashMap>();
		
		 // 메시지 보내기 리스트
		qnaAdapter = new QnAAdapter(this, R.layout.qna_row, mDataList);
		setListAdapter(qnaAdapter);
	}

	@Override
	public void onResume() { 
		DLog.d(DEBUG_TAG, "########## onResume()");
		
		// Reloads on every return to the screen, including the first start after onCreate.
		getData();
		
		// This runs before the reply arrives, so it only redraws the current rows. The refill
		// happens in handler.
		qnaAdapter.notifyDataSetChanged();
        
		super.onResume();
	}

	private void getData() {
		try { 
	        JSONObject obj = new JSONObject();
	        JSONObject objParams = new JSONObject();
	        String sURL = "https://api.example/" + "api/talk/qandaList.json";
	        
	        objParams.put("user_id", superApp.myUserId);
	        
	        obj.put("clientPara", objParams);
	        
	        NaoJson mTask = new NaoJson(handler, sURL, mContext, false, 100);
	        
			mTask.execute(obj);
		} catch(Exception e) {
		}
	}
	
	@SuppressWarnings({ "unused", "unchecked" })
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == 100) {
				// The reply must contain a Result object holding isSuccess and, on success, a
				// result array.
				JSONObject objResult = (JSONObject)JSONValue.parse(msg.obj.toString());
                JSONObject jsonResult = (JSONObject)objResult.get("Result");
                
				String isSuccess = jsonResult.get("isSuccess").toString();
				
				// Only "01" replaces the rows. Any other value keeps the old rows and shows a
				// toast.
				if("01".equals(isSuccess)) {
					mDataList.clear();
					JSONArray arrayResult = (JSONArray)jsonResult.get("result");  
					
					for(int i = 0; i < arrayResult.size(); i++) {
						JSONObject jsonObj = (JSONObject)arrayResult.get(i);
						
						DLog.d(DEBUG_TAG, "## name : " + jsonObj.get("user_name"));
						DLog.d(DEBUG_TAG, "## user_id : " + jsonObj.get("user_id"));
						
						HashMap dataMap = new HashMap();
						
						// Each row map carries question, answer, read_yn and the two dates taken
						// from one result entry.
						dataMap.put("question", jsonObj.get("question"));
						dataMap.put("answer", jsonObj.get("answer"));
						
						dataMap.put("read_yn", jsonObj.get("read_yn"));
						
						dataMap.put("question_date", jsonObj.get("question_date"));
						dataMap.put("answer_date", jsonObj.get("answer_date"));
						
						mDataList.add(dataMap);

						// The adapter is notified after every added row, not once at the end.
						qnaAdapter.notifyDataSetChanged();
					}
				} else {
			        Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
				}
				
				DLog.e(DEBUG_TAG, "mDataList : " + mDataList.size());
			} else if(msg.what == 200) {
				// 전송 완료 후 목록 새로 고침
				mDataList.clear();
				
				getData();
			} else if(msg.what == 300) {
			} else {
		        Toast.makeText(mContext, "error", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.qna_send_btn:
				Log.d(DEBUG_TAG, "qna_send_btn click");

				EditText msg = (EditText)findViewById(R.id.qna_message_txt); // 입력 메세지
				
				String msgText = msg.getText().toString();
				
				// Only exactly empty text is blocked, so a message made only of spaces is still
				// sent.
				if("".equals(msgText)) {
					Toast.makeText(mContext, "메세지를 입력 하세요!!", Toast.LENGTH_SHORT).show();
				} else {
					sendMsg(msgText);
					
					// The field is cleared as soon as the request starts, before the server
					// answers.
					msg.setText("");

					DLog.e(DEBUG_TAG, "send msg list");
				}
			break;
		}				
	}
	
	public void sendMsg(String msg) {
		try { // 메시지 보내기
			DLog.d(DEBUG_TAG, "sendMsg :" + msg);
			
			nowTime = Util.getCurrentDate("yyyy-MM-dd HH:mm:ss");
			
			String sURL = "https://api.example/" + "api/talk/insertQna.do";
			
			HashMap dataMap = new HashMap();
			
			dataMap.put("user_id", superApp.myUserId);
			dataMap.put("question", msg);
			
			// The 200 here is the code that makes handler clear and reload the list.
			Nao naoTask = new Nao(handler, sURL, this, 200, false);
			naoTask.execute(dataMap);
		} catch(Exception e) {
			Log.e(DEBUG_TAG, "send msg error : " + e.getMessage());
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(DEBUG_TAG, "#### onDestroy");

		super.onDestroy();
	}

	@Override
	public void finish() {
		Log.d(DEBUG_TAG, "#### finish");
		
		super.finish();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation. Only the positive button finishes; the negative one just
		// closes the dialog.
		new AlertDialog.Builder(this)
		.setMessage("Q&A 종료")
		.setPositiveButton("확인",
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setNegativeButton("취소", null).show();
	}
}
