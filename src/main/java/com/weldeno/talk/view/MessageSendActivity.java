/*
 * Shows a dimmed popup where the signed-in user writes a message to another user, checks block
 * status and sends it. onCreate reads the recipient from the intent extras, fetches the user's
 * point balance through Retrofit, and starts two block lookups in sequence whose replies reach the
 * shared handler under codes 200 and 300. The send button checks the flags those replies set, then
 * posts the message. The reply under code 100 either shows an error and closes, or saves the sent
 * message in the local database and closes. The last text sent is kept in preferences and refills
 * the field the next time the popup opens.
 */
package com.weldeno.talk.view;

import android.app.Activity;
import android.content.Context;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.nao.Nao;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.nao.NaoService;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.vo.ChatMsgVo;
import com.preference.PowerPreference;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * 메시지 전송 프레임 액티비티
 *
 */
public class MessageSendActivity extends Activity implements View.OnClickListener {
	private SuperApplication superApp;
	private static final String DEBUG_TAG = "##MessageSendActivity";
	/**
	 * to_user_id and to_user_name come from the intent extras; point is filled only by a
	 * successful getPoint reply.
	 */
	private String to_user_id, to_user_name, point;
	/**
	 * Chosen in onCreate from the sender's sex and user_bbs_point; it stays "0" for women.
	 */
	private String out_point = "0";
	private String user_bbs_point = "0";
	/**
	 * Set only by the handler branches for 200 and 300, so both flags stay false until those
	 * replies arrive and a send tapped earlier passes both checks.
	 */
	private boolean isBlackList = false;
	private boolean isMyBlackList = false;
	private EditText msg_write_str;
	private Context mContext;
	private InputMethodManager imm;
	private TextView message_notice;
	/**
	 * Receives the results of the Nao and NaoJson requests: msg.what picks the request (100 send,
	 * 200 recipient's block lookup, 300 own block lookup) and msg.obj holds the reply text that
	 * Util.jsonParser reads from the Result object.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			DLog.d(DEBUG_TAG, "handler : " + msg);
			String isSuccess, errorCode;
			ChatMsgVo vo;
			if (msg.what == 100) { //메시지 전송 결과
				isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
				// An isSuccess of "00" means the send was refused. errorCode picks the toast, and
				// any code other than "0002" or "0003" gets the generic error toast. The popup
				// closes in every case.
				if ("00".equals(isSuccess)) {
					errorCode = Util.jsonParser(msg.obj.toString(), "Result", "errorCode");
					if ("0002".equals(errorCode)) {
						Toast.makeText(mContext, "탈퇴한 회원 입니다", Toast.LENGTH_SHORT).show();
					} else if ("0003".equals(errorCode)) {
						Toast.makeText(mContext, "차단 상태인 회원 입니다", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
					}
					finish();
				} else {

					// Any other isSuccess counts as sent. The server's message_key and memo go
					// into a ChatMsgVo with type 1, the current user as sender and the local time
					// as reg_date, and the result is saved through mDbManager.
					String message_key = Util.jsonParser(msg.obj.toString(), "Result", "message_key");
					String memo = Util.jsonParser(msg.obj.toString(), "Result", "memo");
					vo = new ChatMsgVo();
					vo.setMessage_key(message_key);
					vo.setType((byte) 1);
					vo.setMemo(memo);
					vo.setFrom_user_id(superApp.myUserId);
					vo.setReg_date(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss")); //Y-m-d H:i:s
					vo.setTo_user_id(to_user_id);
					superApp.mDbManager.setMessage(vo);
					finish();
					Toast.makeText(mContext, "쪽지 전송 완료", Toast.LENGTH_SHORT).show();
					finish();

				}
			} else if (msg.what == 200) { //상대가 나를 차단했는지 조회 결과
				isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
				if ("01".equals(isSuccess)) {
					isBlackList = true;
				} else {
					isBlackList = false;
				}

				// The second lookup starts only after the first reply has been handled, so the two
				// requests are chained rather than run in parallel.
				getMyBlackList();
			} else if (msg.what == 300) { //내가 상대를 차단했는지 조회 결과
				isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
				if ("01".equals(isSuccess)) {
					isMyBlackList = true;
				} else {
					isMyBlackList = false;
				}

			}
		}
		;
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// requestWindowFeature has to be called before content is set, so the window setup runs
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); ///캡쳐방지
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		// The popup width is 90% of the display width, truncated to an int: a 1080-pixel-wide
		// display gives 972.
		int popup_width = (int) (display.getWidth() * 0.9);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// A fresh LayoutParams replaces the window attributes and dims the screen behind the popup
		// at half strength.
		params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.5f;
		getWindow().setAttributes(params);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_send);
		getWindow().getAttributes().width = popup_width;

		superApp = ((SuperApplication) getApplicationContext());

		mContext = this;

		// getExtras() returns null when the intent carries no extras, and that would throw here,
		// so callers must supply all three strings.
		to_user_id = getIntent().getExtras().getString("to_user_id");
		to_user_name = getIntent().getExtras().getString("to_user_name");
		user_bbs_point = getIntent().getExtras().getString("user_bbs_point");

		// Both requests are asynchronous, and onCreate goes on building the view without waiting
		// for them.
		getPoint();

		getBlackList();

		Button msg_no_button = (Button) findViewById(R.id.msg_no_button);
		Button msg_yes_button = (Button) findViewById(R.id.msg_yes_button);

		msg_no_button.setOnClickListener(this);
		msg_yes_button.setOnClickListener(this);

		message_notice = (TextView) findViewById(R.id.message_notice);

		msg_write_str = (EditText) findViewById(R.id.msg_write_str);

		msg_write_str.requestFocus();

		// Prefills the editor with the trimmed text that sendMessage last saved, if there is any.
		if (!"".equals(Util.trim(PowerPreference.getDefaultFile().getString("myEndMsg")))) {
			msg_write_str.setText(Util.trim(PowerPreference.getDefaultFile().getString("myEndMsg")));
		}

		if ("남".equals(superApp.myUserSex)) {

			String notice_str = "메세지 전송시 " + SuperApplication.OUT_POINT + "P가 차감됩니다\n이후 대화는 무료 입니다";

			// parseInt throws NumberFormatException if user_bbs_point is null or not an integer. A
			// positive value replaces the default cost: with "30" the notice shows 30P and
			// out_point becomes "30". With "0" both use SuperApplication.OUT_POINT.
			if (Integer.parseInt(user_bbs_point) > 0) {
				notice_str = "메세지 전송시 " + user_bbs_point + "P가 차감됩니다\n이후 대화는 무료 입니다";
				out_point = user_bbs_point;
			} else {
				out_point = SuperApplication.OUT_POINT;
			}
			message_notice.setText(notice_str);
		} else { //여성
			out_point = "0";
			String notice_str = "여성은 메세지 전송이 무료 입니다.";
			message_notice.setText(notice_str);
		}

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.msg_no_button: {

				imm.hideSoftInputFromWindow(msg_write_str.getWindowToken(), 0);
				overridePendingTransition(R.anim.hold, R.anim.fade);
				finish();
				break;
			}
			case R.id.msg_yes_button: {

				imm.hideSoftInputFromWindow(msg_write_str.getWindowToken(), 0);

				DLog.d(DEBUG_TAG, "superApp.isBlock : " + superApp.isBlock);

				String msgWriteStr = Util.trim(msg_write_str.getText().toString());

				if (isBlackList) {
					Toast.makeText(mContext, "상대가 차단 했습니다!!", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				if (isMyBlackList) {
					Toast.makeText(mContext, "내가 차단 했습니다!!", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}

				if (superApp.isBlock) {
					Toast.makeText(mContext, "차단 상태인 회원 입니다", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}

				//내용이 한글자 이라도 있으면 " " 은 순수 공백을 입력한 경우임..
				if ("".equals(msgWriteStr)) {
					// Empty text only shows a toast, and break keeps the popup open for another
					// try.
					Toast.makeText(mContext, "내용을 입력 하세요", Toast.LENGTH_SHORT).show();
					break;
				} else {

					// The same trimmed text is passed both as the text saved locally and as the
					// memo that is sent.
					sendMessage(msgWriteStr, msgWriteStr);

				}

				break;
			}
		}
	}


	private void getPoint() {
		// Scalars is registered before Gson, so String-typed parts go through the scalars
		// converter and the JsonObject reply goes through Gson.
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl("https://talk.example/")
				.addConverterFactory(ScalarsConverterFactory.create())
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		NaoService retrofitExService = retrofit.create(NaoService.class);

		JSONObject clientPara = new JSONObject();

		clientPara.put("user_id", superApp.myUserId);

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("clientPara", clientPara);

		retrofitExService.getPoint(jsonObject.toString()).enqueue(new Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

				if (response.isSuccessful()) {

					JsonObject data = response.body();
					if (data != null) {

						DLog.d(DEBUG_TAG, "======================================");
						// The Gson body is turned back into text and parsed again with json-simple
						// to read Result.isSuccess; point is stored only when that value is "01".
						JSONObject ret2 = (JSONObject) JSONValue.parse(String.valueOf(data));
						JSONObject result = (JSONObject) ret2.get("Result");

						String isSuccess = result.get("isSuccess").toString();

						if ("01".equals(isSuccess)) {
							point = result.get("point").toString();
						}

					}
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				// A failed request is only logged, and point stays unset.
				DLog.d(DEBUG_TAG, "@@@@@@onFailure");
			}
		});
	}

	private void sendMessage(String orgStr, String friendWriteStr) {
		String url = "https://talk.example/" + "api/talk/messageWrite.do";

		String friend_mode = "N";

		// The text is saved before the request goes out, so it is remembered even if the send
		// fails; onCreate reads it back.
		PowerPreference.getDefaultFile().putString("myEndMsg", orgStr);

		// Holds the fields sent to messageWrite.do. point_user_id is the recipient and friend_mode
		// is always "N".
		HashMap msgMap = new HashMap();

		msgMap.put("user_id", superApp.myUserId);

		msgMap.put("from_user_id", superApp.myUserId);

		msgMap.put("from_user_sex", superApp.myUserSex);

		msgMap.put("to_user_id", to_user_id);

		msgMap.put("to_user_name", to_user_name);

		msgMap.put("memo", friendWriteStr);

		msgMap.put("user_bbs_point", user_bbs_point);

		msgMap.put("point_user_id", to_user_id);

		msgMap.put("friend_mode", friend_mode);

		// Code 100 routes the reply to the send branch of the handler.
		Nao nao = new Nao(handler, url, this, 100, true);

		nao.execute(msgMap);

	}

	/**
	 * Asks whether the recipient has listed the current user, with user_id set to the recipient
	 * and black_user_id set to me. The reply arrives under code 200, and any exception while
	 * building or starting the request is swallowed.
	 */
	public void getBlackList() {
		try {
			JSONObject jsonObject = new JSONObject();

			JSONObject clientPara = new JSONObject();

			String url = "https://talk.example/" + "api/talk/getBlackList.json";

			clientPara.put("user_id", to_user_id);

			clientPara.put("black_user_id", superApp.myUserId);

			jsonObject.put("clientPara", clientPara);

			NaoJson nao = new NaoJson(handler, url, this, false, 200);

			nao.execute(jsonObject);
		} catch (Exception e) {
		}
	}

	/**
	 * Uses the same endpoint with the two ids swapped, asking whether the current user has listed
	 * the recipient. The reply arrives under code 300.
	 */
	public void getMyBlackList() {
		try {
			JSONObject jsonObject = new JSONObject();

			JSONObject clientPara = new JSONObject();

			String url = "https://talk.example/" + "api/talk/getBlackList.json";

			clientPara.put("user_id", superApp.myUserId);

			clientPara.put("black_user_id", to_user_id);

			jsonObject.put("clientPara", clientPara);

			NaoJson nao = new NaoJson(handler, url, this, false, 300);

			nao.execute(jsonObject);
		} catch (Exception e) {
		}
	}

	protected void onDestroy() {
		DLog.d(DEBUG_TAG, "####onDestroy");
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Closes without calling super.onBackPressed, so back just finishes this popup.
		finish();
	}
}
