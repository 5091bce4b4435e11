/*
 * Runs one group chat room. onCreate reads talk_code, binds the list to a GroupChatAdapter and
 * starts three jobs whose replies all return through handler by what: 100 for stored history, 200
 * for the room title, 300 for the member list. Typed text is shown and stored locally before it is
 * posted (400). A picked photo is resized and uploaded (500), and it is shown once the server
 * names the file. Broadcasts for this room arrive through onMyEvent, and finish unregisters the
 * receiver.
 */
package com.weldeno.talk.view;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.stfalcon.chatkit.messages.MessageInput;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.adapter.GroupChatAdapter;
import com.weldeno.talk.db.DBaoGroup;
import com.weldeno.talk.nao.Nao;
import com.weldeno.talk.nao.NaoFile;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.receiver.MessageReceiver;
import com.weldeno.talk.receiver.ReceiverEvent;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.vo.GroupChatMsgVo;

import gun0912.tedimagepicker.builder.TedImagePicker;
import gun0912.tedimagepicker.builder.listener.OnSelectedListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Group room chat. Started for result 90000 with extra "talk_code". History comes from the local
 * group_chat_msg rows, live messages from the com.of.talk.GROUP_MESSAGE broadcast, and the member
 * names for the rows from myTalkMemberList.json. A picked photo is uploaded and sent as "[FILE]" + its URL.
 */
public class GroupChatActivity extends AppCompatActivity implements ReceiverEvent {
	private static final String DEBUG_TAG = "##GroupChatActivity";

	/**
	 * The room key. It is sent with every request and used to filter broadcasts, and it is set
	 * from the intent in onCreate.
	 */
	private String talk_code = "";

	private SuperApplication superApp;
	private Context mContext;

	private Toolbar toolbar;
	private ListView mListView;
	private MessageInput msg_send_input;

	private GroupChatAdapter groupChatAdapter;
	private ArrayList<GroupChatMsgVo> mDataList;
	// user_id → {user_name, user_sex, user_img}, one entry a member. The adapter keeps this object.
	private ArrayList<HashMap> member_list;

	private MessageReceiver mReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_chat);

		superApp = (SuperApplication) getApplicationContext();
		mContext = this;

		// The intent must carry extras. With none, getExtras() returns null and this line throws.
		talk_code = getIntent().getExtras().getString("talk_code");
		DLog.d(DEBUG_TAG, "####talk_code : " + talk_code);

		toolbar = (Toolbar) findViewById(R.id.chat_toolbar);
		toolbar.setTitleTextColor(Color.parseColor("#000000"));
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Both lists are created before the adapter so that it receives these exact objects. Later
		// updates clear and refill them instead of replacing them.
		mDataList = new ArrayList<GroupChatMsgVo>();
		member_list = new ArrayList<HashMap>();

		// 데이터 어댑터
		HashMap adapterMap = new HashMap<>();
		adapterMap.put("talk_code", talk_code);
		adapterMap.put("member_list", member_list);
		mListView = (ListView) findViewById(R.id.chat_list);
		groupChatAdapter = new GroupChatAdapter(mContext, this, handler, R.layout.group_chat_row1,
				mDataList, adapterMap);
		mListView.setAdapter(groupChatAdapter);

		msg_send_input = (MessageInput) findViewById(R.id.msg_send_input);
		msg_send_input.setInputListener(new MessageInput.InputListener() {
			@Override
			public boolean onSubmit(CharSequence input) {
				DLog.d(DEBUG_TAG, "msg_send_input click : " + input);
				String msgText = input.toString();
				// Blank or whitespace-only input is refused, but accepted text is sent untrimmed.
				if ("".equals(msgText.trim())) {
					Toast.makeText(mContext, "메세지를 입력 하세요!!", Toast.LENGTH_SHORT).show();
				} else {
					sendChatMessage(msgText);
				}
				// Returning true tells MessageInput that the input was handled, so the field is
				// cleared in both branches.
				return true;
			}
		});
		msg_send_input.setAttachmentsListener(new MessageInput.AttachmentsListener() {
			@Override
			public void onAddAttachments() {
				TedImagePicker.with(GroupChatActivity.this).start(new OnSelectedListener() {
					@Override
					public void onSelected(Uri uri) {
						sendImage(uri);
					}
				});
			}
		});

		// 방 정보, 참여자, 대화 목록
		getTalk();
		// The requests run independently, so history, title and members may come back in any
		// order. For that reason the member reply also refreshes the list.
		getMemberList();
		superApp.mDbManager.updateGroupMsg(talk_code);
		loadData();
	}

	@Override
	public void onResume() {
		// Registered once, unregistered in finish(), as ChatActivity does.
		if (mReceiver == null) {
			mReceiver = new MessageReceiver(this);
			IntentFilter iFilter = new IntentFilter("com.of.talk.GROUP_MESSAGE");
			// The registerReceiver overload with flags exists from API 26, and
			// RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				registerReceiver(mReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mReceiver, iFilter);
			}
		}
		super.onResume();
	}

	// 방 정보 (제목)
	private void getTalk() {
		JSONObject jsonObject = new JSONObject();
		JSONObject clientPara = new JSONObject();
		String url = "https://talkserver.example/" + "api/talk/getGroupTalk.json";
		clientPara.put("talk_code", talk_code);
		clientPara.put("user_id", superApp.myUserId);
		jsonObject.put("clientPara", clientPara);
		// Asks for the room's details with talk_code and the user's id; the reply arrives on
		// handler as what 200.
		new NaoJson(handler, url, mContext, true, 200).execute(jsonObject);
	}

	// 참여자 목록
	private void getMemberList() {
		JSONObject jsonObject = new JSONObject();
		JSONObject clientPara = new JSONObject();
		String url = "https://talk-server.example/" + "api/talk/myTalkMemberList.json";
		clientPara.put("talk_code", talk_code);
		jsonObject.put("clientPara", clientPara);
		// Only talk_code is sent. The reply arrives as what 300 and rebuilds member_list.
		new NaoJson(handler, url, mContext, false, 300).execute(jsonObject);
	}

	//대화 목록 불러오는 함수
	private void loadData() {
		HashMap hm = new HashMap<>();
		hm.put("talk_code", talk_code);
		// The stored rows for this room come back on handler as what 100.
		new DBaoGroup(handler, mContext, "100").execute(hm);
	}

	/**
	 * "Y" when the row opens a new day: the list is empty or its last row has another date.
	 */
	private String getTopDay(String nowTime) {
		if (mDataList.isEmpty()) return "Y";
		String lastDate = Util.trim(mDataList.get(mDataList.size() - 1).getReg_date());
		// Compares the first ten characters of nowTime, its yyyy-MM-dd part, with the start of the
		// last row's date. A missing date trims to "" and so counts as a new day.
		return lastDate.startsWith(nowTime.substring(0, 10)) ? "N" : "Y";
	}

	public void sendChatMessage(String msg) {
		try {
			// The row is shown and stored before the request is sent, so it appears even if the
			// post fails later; the 400 reply only logs.
			addMyMsg(msg);

			String url = "https://talk.example/" + "api/talk/insertGroupChatMsg.do";
			HashMap msgMap = new HashMap();
			msgMap.put("talk_code", talk_code);
			msgMap.put("talk_seq", "0");
			msgMap.put("user_id", superApp.myUserId);
			msgMap.put("file_name", "");
			msgMap.put("memo", msg);
			new Nao(handler, url, mContext, 400).execute(msgMap);
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "send msg error : " + e.getMessage());
		}
	}

	// 사진 전송: the resized copy is uploaded; the server stores the message and names the file (what 500)
	private void sendImage(Uri uri) {
		// A unique name built from the current time down to milliseconds, inside the app's private
		// files directory.
		String newFilePath = getFilesDir().getPath() + "/JPEG_" + Util.getCurrentDate("yyyyMMddHHmmssS") + ".jpg";
		// Caps the longer side at 300 px. resizeImageSave catches and logs its own exceptions.
		Util.resizeImageSave(mContext, uri, 300, newFilePath);
		String url = "https://talk.example/" + "api/talk/insertGroupChatMsg.json";
		HashMap msgMap = new HashMap();
		msgMap.put("talk_code", talk_code);
		msgMap.put("talk_seq", "0");
		msgMap.put("user_id", superApp.myUserId);
		msgMap.put("memo", "FILE전송");
		msgMap.put("user_file", newFilePath);
		// No row is added here. The [FILE] row appears only after the 500 reply reports success.
		new NaoFile(handler, url, mContext, true, 500).execute(msgMap);
	}

	// My own message: the push of it is ignored by the service, so this row is the only local copy.
	private void addMyMsg(String msg) {
		GroupChatMsgVo vo = addRow((byte) 1, superApp.myUserId, msg);
		DLog.d(DEBUG_TAG, "vo :" + vo);
		// Unlike addMsg, this method also writes the row to the local database.
		superApp.mDbManager.setGroupMessage(vo);
	}

	// Live message of another member: the service has already stored it.
	public void addMsg(String user, String msg) {
		addRow((byte) 0, user, msg);
	}

	// Appends a row of now to the list: type 1 = mine, 0 = another member's.
	private GroupChatMsgVo addRow(byte type, String user, String msg) {
		String nowTime = Util.getCurrentDate("yyyy-MM-dd HH:mm:ss");
		GroupChatMsgVo vo = new GroupChatMsgVo();
		vo.setType(type);
		vo.setTalk_code(talk_code);
		vo.setMemo(msg);
		vo.setUser_id(user);
		vo.setReg_date(nowTime);
		vo.setRead_yn("Y");
		// Computed before the row is added, so getTopDay compares against the previous last row,
		// not this one.
		vo.setTop_day(getTopDay(nowTime));
		mDataList.add(vo);
		groupChatAdapter.notifyDataSetChanged();
		// The scroll is posted to the ListView so that it runs after the new row count is laid
		// out.
		scrollMyListViewToBottom();
		return vo;
	}

	@Override
	public void onMyEvent(HashMap msgMap) {
		DLog.d(DEBUG_TAG, "msgMap = " + msgMap);
		if ("MSG".equals(msgMap.get("type")) && talk_code.equals(msgMap.get("talk_code"))) {
			addMsg((String) msgMap.get("msgUser"), (String) msgMap.get("msgText"));
		}
	}

	private void scrollMyListViewToBottom() {
		mListView.post(new Runnable() {
			@Override
			public void run() {
				mListView.setSelection(groupChatAdapter.getCount() - 1);
			}
		});
	}

	/**
	 * Built without a looper argument, so it handles messages on the thread that created the
	 * activity, which is the main thread. Every async reply in this screen lands here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DLog.d(DEBUG_TAG, "handler : " + msg);
			if (msg.what == 100) {
				// 대화 목록 (type, top_day set by DBManager)
				ArrayList resultList = (ArrayList) msg.obj;
				// Refills the adapter's list in place. Rows that addRow added before this reply
				// are replaced by the stored history.
				mDataList.clear();
				mDataList.addAll(resultList);
				groupChatAdapter.notifyDataSetChanged();
				scrollMyListViewToBottom();
			} else if (msg.what == 200) {
				JSONObject sobj = (JSONObject) JSONValue.parse(msg.obj.toString());
				JSONObject resultObj = (JSONObject) sobj.get("Result");
				// The title is set for any isSuccess other than "00"; a "00" reply leaves the
				// toolbar title empty.
				if (!"00".equals(resultObj.get("isSuccess").toString())) {
					JSONObject result = (JSONObject) resultObj.get("result");
					toolbar.setTitle(Util.trim(result.get("title")));
				}
			} else if (msg.what == 300) {
				JSONObject sobj = (JSONObject) JSONValue.parse(msg.obj.toString());
				JSONObject resultObj = (JSONObject) sobj.get("Result");
				if ("01".equals(resultObj.get("isSuccess").toString())) {
					JSONArray arrayResult = (JSONArray) resultObj.get("result");
					// Rebuilt from scratch on each reply. Every entry is a one-key map from the
					// trimmed user_id to that member's name, sex and image, so two members give
					// two maps.
					member_list.clear();
					for (int i = 0; i < arrayResult.size(); i++) {
						JSONObject jsonObj = (JSONObject) arrayResult.get(i);
						HashMap user = new HashMap();
						user.put("user_name", jsonObj.get("user_name"));
						user.put("user_sex", jsonObj.get("user_sex"));
						user.put("user_img", jsonObj.get("user_img"));
						HashMap member = new HashMap();
						member.put(Util.trim(jsonObj.get("user_id")), user);
						member_list.add(member);
					}
					groupChatAdapter.notifyDataSetChanged();
				}
			} else if (msg.what == 400) {
				String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
				// Only a "00" reply is logged; any other value is taken as a successful send.
				if ("00".equals(isSuccess)) {
					Log.e(DEBUG_TAG, "errorCode : " + Util.jsonParser(msg.obj.toString(), "Result", "errorCode"));
				}
			} else if (msg.what == 500) {
				String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
				if ("01".equals(isSuccess)) {
					String fileName = Util.jsonParser(msg.obj.toString(), "Result", "file_name");
					// Builds the thumbnail URL from the user's id and the server's file_name,
					// prefixes [FILE], then shows and stores it like a typed message.
					addMyMsg("[FILE]" + "https://talk-server.example/upload/talk/" + superApp.myUserId + "/thum/thum_" + fileName);
				} else {
					Log.e(DEBUG_TAG, "errorCode : " + Util.jsonParser(msg.obj.toString(), "Result", "errorCode"));
				}
			} else if (msg.what == Nao.TYPE_TARGET_ERROR) {
				DLog.e(DEBUG_TAG, "request error");
			}
		}
	};

	@Override
	public void finish() {
		Log.d(DEBUG_TAG, "#### finish");
		// Unregistering here covers both the toolbar arrow and the system back key. The
		// IllegalArgumentException thrown for a receiver that is not registered is ignored.
		if (mReceiver != null) {
			try {
				unregisterReceiver(mReceiver);
				mReceiver = null;
			} catch (IllegalArgumentException e) {
			}
		}
		Intent intent = getIntent();
		// The caller gets RESULT_OK with result "chat_out" on every exit that goes through finish.
		intent.putExtra("result", "chat_out");
		setResult(RESULT_OK, intent);
		super.finish();
	}
}
