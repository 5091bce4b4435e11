/*
 * Shows one chat room with another user. onCreate reads the room key and partner details from the
 * launching intent, loads stored messages through DBao and hands the shared list to ChatAdapter.
 * Outgoing text is added to the list and the local database at once and then posted to the server.
 * Images go through a permission check, a picker and a resize before upload. Every background
 * request reports to the single handler, whose what code picks the branch: the load (100) triggers
 * the read update (200), which triggers the two block-list lookups (1000, then 1100). Pushes
 * arrive in onMyEvent through MessageReceiver.
 */
package com.weldeno.talk.view;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.google.android.material.snackbar.Snackbar;
import com.jraska.falcon.Falcon;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.adapter.ChatAdapter;
import com.weldeno.talk.db.DBao;
import com.weldeno.talk.nao.Nao;
import com.weldeno.talk.nao.NaoFile;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.receiver.MessageReceiver;
import com.weldeno.talk.receiver.ReceiverEvent;
import com.weldeno.talk.util.CustomBootstrapStyle;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.vo.ChatMsgVo;
import com.stfalcon.chatkit.messages.MessageInput;

import gun0912.tedimagepicker.builder.TedImagePicker;
import gun0912.tedimagepicker.builder.listener.OnSelectedListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONObject;
import org.michaelbel.bottomsheet.BottomSheet;

/**
 * Implements View.OnClickListener for the save button, and ReceiverEvent so that MessageReceiver
 * can call onMyEvent with each broadcast it receives.
 */
public class ChatActivity extends AppCompatActivity implements View.OnClickListener, ReceiverEvent{
	private static final String DEBUG_TAG = "##ChatActivity";
	/**
	 * Request code for the camera and image permission request; onRequestPermissionsResult only
	 * acts on results that carry this code.
	 */
	private static final int REQ_PERMISSIONS = 1001;
	
	private String 		nowTime = "";
	/**
	 * Room key taken from the intent extra "seq". It is sent as message_key in every local
	 * database call and every server request made here.
	 */
	private String 		seq = "";
	private String 		to_user_id = "";
	private String 		to_user_name = "";
	private String 		to_user_gender = "";
	private String 		to_user_age = "";
	private String 		to_user_image = "";
	/**
	 * Reset to "0" in onCreate before the adapter map is built. It is sent unchanged with both
	 * text and image uploads.
	 */
	private String 		out_chat_point = "0";
	private String 		my_point = "0";

	private String km="? Km";
	private ListView 		mListView;

	private MessageInput	msg_send_input;
	private BootstrapEditText	report_write_str;
	private String 		msgText;
	/**
	 * Holds either the partner's cropped thumbnail URL or, when the partner has no image, a gender
	 * marker. It is handed to ChatAdapter through adapterMap.
	 */
	private String 		file_name_url;
	private String 		new_out_chat_point;
	private String		point_user_id;

	private  BottomSheet.Builder 	plusBuilder;

	private ChatAdapter chatAdapter;
	private ArrayList<ChatMsgVo> mDataList;
	private ArrayList 	resultList = null;

	/**
	 * Set by the what 1000 reply, which asks whether the partner lists this user. While true,
	 * onSubmit shows a toast instead of sending.
	 */
	private boolean isBlackList = false;
	/**
	 * Set by the what 1100 reply, which asks whether this user lists the partner. After every
	 * handler message it decides whether the input or the block notice is visible.
	 */
	private boolean isMyBlackList = false;

	private SuperApplication superApp;
	private Context mContext;
	private Activity mActivity;
	private Vibrator vibrator;

	private TextView chat_user_bbs_point;
	private TextView msg_block_text;
    private MessageReceiver mReceiver;

	/**
	 * Posts the room key and own user id to the server. The reply comes back as what 200, which
	 * starts the block-list checks. It runs after the stored messages load and when the user
	 * confirms leaving.
	 */
	public void setMsgRead(){
		String url = "https://chat-server.example/" + "api/talk/chatMsgUpdate.do";
		HashMap msgMap = new HashMap<>();
		msgMap.put("message_key",seq);
		msgMap.put("user_id",superApp.myUserId);
		Nao msgTask = new Nao(handler, url, ChatActivity.this, 200);
		msgTask.execute(msgMap);
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before setContentView adds content, so this call
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		// Lifts every StrictMode thread check for the main thread, so disk or network work done on
		// it is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		superApp = (SuperApplication) getApplicationContext();

		mContext = this;
		mActivity = this;
		//데이터 소스
		mListView = (ListView) findViewById(R.id.chat_list);
		seq = getIntent().getExtras().getString("seq");
		to_user_id = getIntent().getExtras().getString("to_user_id");
		to_user_name = getIntent().getExtras().getString("to_user_name");

		to_user_gender = getIntent().getExtras().getString("to_user_sex");
		to_user_age = getIntent().getExtras().getString("to_user_age");

		to_user_image = getIntent().getExtras().getString("fileName");

		point_user_id = getIntent().getExtras().getString("point_user_id");

		file_name_url = "여";
		if(!"".equals(Util.trim(to_user_image))){
			file_name_url = "https://chat-server.example/" +"upload/talk/"+to_user_id+"/thum/crop_"+to_user_image;
		}else{
			if("남".equals(to_user_gender))	file_name_url = "남";
			else							file_name_url = "여";
		}
		CustomBootstrapStyle button_style = new CustomBootstrapStyle(mContext);

		// The filtered name is used only for the title. The adapter still gets the unfiltered
		// to_user_name.
		String user_name = Util.filterText(SuperApplication.FILTER, to_user_name);
		
		mDataList = new ArrayList<ChatMsgVo>();

		// 대화 목록 불러오기
		loadData();

		// Forced to "0" here, so the adapter and later uploads both see "0" whatever value the
		// field held before.
		out_chat_point = "0";

		// 데이터 어댑터
		HashMap adapterMap = new HashMap<>();
		adapterMap.put("seq",seq);
		adapterMap.put("to_user_id",to_user_id);
		adapterMap.put("to_user_name",to_user_name);
		adapterMap.put("to_user_gender",to_user_gender);
		adapterMap.put("to_user_image",to_user_image);
		adapterMap.put("file_name_url",file_name_url);
		adapterMap.put("out_chat_point",out_chat_point);
		adapterMap.put("point_user_id",point_user_id);
		DLog.d(DEBUG_TAG,"########## adapterMap : " + adapterMap);
		 // The adapter shares mDataList, so the later add, clear and addAll calls show on screen
		 // only once notifyDataSetChanged is called.
		 chatAdapter = new ChatAdapter(mContext, handler, R.layout.chat_row1,
				 mDataList, adapterMap);
		mListView.setAdapter(chatAdapter);

		// out_chat_point was just set to "0", so this branch always runs and new_out_chat_point
		// becomes "0".
		if (Integer.parseInt(out_chat_point) <= 0){
			new_out_chat_point = "0";
		}
		TextView chat_user_name = (TextView) findViewById(R.id.chat_user_name);
		chat_user_name.setText(user_name + " ["+to_user_gender+to_user_age+"]님과 채팅");

		chat_user_bbs_point = (TextView) findViewById(R.id.chat_user_bbs_point);

		msg_block_text = (TextView)findViewById(R.id.msg_block_text);

		BootstrapButton btn_chat_save = (BootstrapButton) findViewById(R.id.chat_save_btn);
		btn_chat_save.setBootstrapBrand(button_style);
		btn_chat_save.setOnClickListener(this);

		msg_send_input = findViewById(R.id.msg_send_input);
		msg_send_input.setInputListener(new MessageInput.InputListener() {
			@Override
			public boolean onSubmit(CharSequence input) {
				DLog.d(DEBUG_TAG,"msg_send_input click : " + input);

				msgText = input.toString();
				// An empty input only shows a toast. The keyboard is hidden in every case,
				// including when sending is refused because isBlackList is set.
				if ("".equals(msgText)){
					Toast.makeText(mContext, "메세지를 입력 하세요!!", Toast.LENGTH_SHORT).show();
				}else{
					if (!isBlackList){
						sendChatMessage(msgText);
					}else{
						Toast.makeText(mContext,"상대가 차단 했습니다!!",Toast.LENGTH_SHORT).show();
					}
				}
				hideKeyboard((Activity) mContext);
				return true;
			}
		});
		msg_send_input.setAttachmentsListener(new MessageInput.AttachmentsListener() {
			@Override
			public void onAddAttachments() {
				DLog.d(DEBUG_TAG,"msg_send_input onAddAttachments");
				plusBuilder = new BottomSheet.Builder(mContext);
				plusBuilder.setMenu(R.menu.menu_plus, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DLog.d(DEBUG_TAG,"BottomSheet which : " + which);
						// Only the first menu entry (index 0) opens the image picker. Any other
						// choice just closes the sheet.
						if (which == 0){
							checkPermissionsAndOpenPicker();
						}
						dialog.dismiss();
					}
				}).setDividers(true)
						.setDarkTheme(false)
						.setIconColor(Color.YELLOW)
						.setContentType(2);
				plusBuilder.show();
			}
		});
		// Updates the stored rows for this room in the local database as soon as the room opens.
		superApp.mDbManager.updateMsg(seq);
		
		DLog.d(DEBUG_TAG,"####to_user_id : " + to_user_id);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}
	@Override
	public void onResume() {
		DLog.d(DEBUG_TAG,"########## onResume()");
        // The receiver is registered only once. It is unregistered in finish() or onDestroy(), so
        // it keeps receiving while the activity is paused.
        if (mReceiver == null) {
            mReceiver = new MessageReceiver(this);
            IntentFilter iFilter = new IntentFilter("com.of.talk.MESSAGE");
            iFilter.addAction("com.of.talk.DELETE");
            iFilter.addAction("com.of.talk.BLOCK");
			// The RECEIVER_NOT_EXPORTED flag limits delivery to broadcasts sent from inside this
			// app. The older registerReceiver form takes no such flag.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				registerReceiver(mReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mReceiver, iFilter);
			}
        }
	    super.onResume();
	}
	/**
	 * When nothing has focus, a fresh View is created only so that a window token can be passed to
	 * hideSoftInputFromWindow.
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		//Find the currently focused view, so we can grab the correct window token from it.
		View view = activity.getCurrentFocus();
		//If no view currently has focus, create a new one, just so we can grab a window token from it
		if (view == null) {
			view = new View(activity);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	//대화 목록 불러오는 함수
	private void loadData() {
		try {
			HashMap hm = new HashMap<>();
			hm.put("message_key", seq);
			// DBao receives the room key, and its rows come back to handler as what 100, which
			// replaces mDataList. If the call throws, the error is only printed and the list stays
			// empty.
			new DBao(handler, mContext, "100").execute(hm);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}// end loadData()
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		DLog.d(DEBUG_TAG,"########## onActivityResult() : " + requestCode + " / " + resultCode);
		// Request code 0 with result "all_delete" deletes this room locally, returns "chat_out" to
		// the caller and closes. Every other result is ignored.
		if(requestCode == 0) {
			if(resultCode == RESULT_OK) {
				if(null != data) {
					String result = data.getStringExtra("result");
					DLog.d(DEBUG_TAG,"########## resultStr : " + result);
					if("all_delete".equals(result)) {
						superApp.mDbManager.deleteMsg(seq);
						Intent intent = getIntent();
						intent.putExtra("result", "chat_out");
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
		}
	}
	
	// 버튼 클릭 이벤트
	@Override
	public void onClick(View v) {
		// msgText is cleared on every click, before the switch looks at which view was clicked.
		msgText = "";
		switch(v.getId()){
			case R.id.chat_save_btn:
			// On Android Q and later the image goes to the shared Pictures collection through
			// MediaStore. Earlier versions write into a fun_cam folder, and the prompt text names
			// the matching place.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
				screenshotMessage("대화저장","대화 내용을 Pictures 폴더에 저장 합니다");
			}else {
				screenshotMessage("대화저장","대화 내용을 fun_cam 폴더에 저장 합니다");
			}
			break;
		}
	}
	/*****************
	 * 메세지 시작
	 **************/

	private void screenshotMessage(String title ,String content){
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(title);
		ad.setMessage(content);

		// Ok 버튼 설정
		ad.setPositiveButton("예", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				takeScreenshot();
			}
		});
		ad.setNegativeButton("아니오", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// 뒤로가기 버튼으로 취소 불가 설정
		// 다이얼로그 보기
		ad.setCancelable(false);
		ad.create();
		ad.show();
	}
	/**
	 * Falcon first writes a screenshot into the app-specific directory. Only that file's name is
	 * reused for the public copy, which both save paths render again from the window's decor view.
	 */
	public void takeScreenshot() {
		final File screenshotFile = getScreenshotFile();
		DLog.d(DEBUG_TAG,"##### screenshotFile : " + screenshotFile.getName());

		Falcon.takeScreenshot(this, screenshotFile);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			saveScreenshot(screenshotFile.getName());
			DLog.d(DEBUG_TAG,"##### screenshotFile1 : " + screenshotFile.getName());
		}else{
			DLog.d(DEBUG_TAG,"##### screenshotFile2 : " + screenshotFile.getName());
			saveScreenshotP(screenshotFile.getName());
		}
	}
	private void saveScreenshotP(String fileName){
		View view = mActivity.getWindow().getDecorView();

		// On pre-Q devices the folder sits at the root of external storage and is created when
		// missing.
		String strFolderPath =Environment.getExternalStorageDirectory().getAbsolutePath()  + "/fun_cam";
		DLog.d(DEBUG_TAG,"##### strFolderPath : " + strFolderPath);
		File folder = new File(strFolderPath);
		if (!folder.exists()) {
			folder.mkdirs(); // 폴더 생성
		}
		OutputStream out = null;
		boolean saved = false;
		String strFilePath = strFolderPath + "/";
		try {
			File fileCacheItem = new File(strFilePath + fileName);
			fileCacheItem.createNewFile();
			out = new FileOutputStream(fileCacheItem);

			view.setDrawingCacheEnabled(true);
			Bitmap bmp = view.getDrawingCache();
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			// 갤러리에 바로 반영되도록 미디어 스캔 요청
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileCacheItem)));
			// saved becomes true only after compress and the scan broadcast succeed. Any exception
			// leaves it false, and the toast then reports an error.
			saved = true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				} // try
			} // if
		} // try
		Toast.makeText(this, saved ? "저장되었습니다" : "저장 오류!!", Toast.LENGTH_LONG).show();
	}
	/**
	 * Builds the file name from the app label followed by the pattern _yyyy-MM-dd_HH-mm-ss, with a
	 * .png suffix. Any failure to find the directory or the package info is rethrown as a
	 * RuntimeException.
	 */
	protected File getScreenshotFile() {
		File screenshotDirectory;
		String appName;
		try {
			screenshotDirectory = getScreenshotsDirectory(getApplicationContext());

			final PackageManager pm = mContext.getPackageManager();
			final PackageInfo i = pm.getPackageInfo(mContext.getPackageName(), 0);
			appName = i.applicationInfo.loadLabel(pm) + "";
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		DateFormat dateFormat = new SimpleDateFormat(appName + "_yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
		String screenshotName = dateFormat.format(new Date()) + ".png";

		return new File(screenshotDirectory, screenshotName);
	}
	/**
	 * Uses the app-specific Pictures directory when external storage is mounted, and the private
	 * "screens" directory otherwise. It then appends /ymy/screenshots_<package name> and throws
	 * IllegalAccessException if that folder cannot be created.
	 */
	private static File getScreenshotsDirectory(final Context context) throws IllegalAccessException {
		final String dirName = "screenshots_" + context.getPackageName();
		File rootDir;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			rootDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			DLog.d(DEBUG_TAG,"##### getScreenshotsDirectory1 : " + rootDir.getAbsolutePath());
		} else {
			rootDir = context.getDir("screens", Context.MODE_PRIVATE);
			DLog.d(DEBUG_TAG,"##### getScreenshotsDirectory2 : " + rootDir.getAbsolutePath());
		}
		File directory = new File(rootDir + "/ymy/", dirName);

		if (!directory.exists() && !directory.mkdirs()) {
			throw new IllegalAccessException("Unable to create screenshot directory " + directory.getAbsolutePath());
		}
		return directory;
	}
	/**
	 * Inserts a MediaStore row with IS_PENDING set to 1, which hides it from other apps while the
	 * PNG bytes are written through the row's file descriptor.
	 */
	private void saveScreenshot(String fileName){
		View view = mActivity.getWindow().getDecorView();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put(MediaStore.Images.Media.IS_PENDING, 1);

		ContentResolver contentResolver = getContentResolver();
		Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		Uri item = contentResolver.insert(collection, values);
		boolean saved = false;

		try {
			ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(item, "w", null);
			DLog.d(DEBUG_TAG,"##### pfd : " + pfd.getFileDescriptor().toString());
			if (pfd != null) {
				InputStream inputStream = getImageInputStram(view);
				byte[] strToByte = getBytes(inputStream);
				FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
				fos.write(strToByte);
				fos.close();
				inputStream.close();
				pfd.close();
				contentResolver.update(item, values, null, null);
				saved = true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This runs after the try whether or not the write worked, so IS_PENDING is set back to 0
		// and the row is published in both cases.
		values.clear();
		values.put(MediaStore.Images.Media.IS_PENDING, 0);
		contentResolver.update(item, values, null, null);

		Toast.makeText(this, saved ? "저장되었습니다" : "저장 오류!!", Toast.LENGTH_LONG).show();
	}
	/**
	 * 이미지 버퍼로 갖고 오기
	 */
	private InputStream getImageInputStram(View v) {
		// Turns on the view's drawing cache and compresses that bitmap to PNG in memory. The
		// stream it returns reads back exactly those bytes.
		v.setDrawingCacheEnabled(true);
		Bitmap bmp = v.getDrawingCache();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		byte[] bitmapData = bytes.toByteArray();
		return new ByteArrayInputStream(bitmapData);
	}
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1. For example, 2500 bytes arrive
	 * as 1024, 1024 and 452.
	 */
	public byte[] getBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}
	/**
	 * Own messages get type 1 and read_yn "Y". The server's reply comes back to handler as what
	 * 400.
	 */
	public void sendChatMessage(String msg) {
		try {
			DLog.d(DEBUG_TAG,"sendMsg :" + msg);
			// 실시간 싯점
			nowTime = Util.getCurrentDate("yyyy-MM-dd HH:mm:ss");
			ChatMsgVo vo = new ChatMsgVo();
			vo.setMessage_key(seq);
			vo.setType((byte) 1);
            vo.setMemo(msg);
            vo.setFrom_user_id(superApp.myUserId);
            vo.setReg_date(nowTime);
            vo.setTo_user_id(to_user_id);
            vo.setRead_yn("Y");
			// The message is shown and stored locally before the server call. A failed reply (400
			// other than "01") logs errorCode and shows a toast, and leaves the local row in place.
			mDataList.add(vo);
			DLog.d(DEBUG_TAG,"vo :" + vo);
			superApp.mDbManager.setMessage(vo);
			scrollMyListViewToBottom();
			chatAdapter.notifyDataSetChanged();
			// A text message is sent with an empty file_name. Image messages use a different
			// endpoint in openImagePicker.
			String url = "https://chat-server.example/" + "api/talk/insertChatMsg.do";
			HashMap msgMap = new HashMap<>();
			msgMap.put("message_key",seq);
			msgMap.put("from_user_id",superApp.myUserId);
			msgMap.put("to_user_id",to_user_id);
			msgMap.put("point_user_id",point_user_id);
			msgMap.put("out_chat_point",out_chat_point);
			msgMap.put("file_name","");
			msgMap.put("memo",msg);
			Nao msgTask = new Nao(handler, url, ChatActivity.this, 400);
			msgTask.execute(msgMap);
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "send msg error : " + e.getMessage());
		}
	}
	/**
	 * Incoming messages get type 0, with the sender stored as to_user_id and this user as
	 * from_user_id. They are only added to the visible list, not to the local database, and carry
	 * no message_key.
	 */
	public void addMsg(String user, String msg) {
		try {
			// 실시간 싯점
			nowTime = Util.getCurrentDate("yyyy-MM-dd HH:mm:ss");
			ChatMsgVo vo = new ChatMsgVo();
			vo.setType((byte) 0);
            vo.setMemo(msg);
            vo.setFrom_user_id(superApp.myUserId);
            vo.setReg_date(nowTime);
            vo.setTo_user_id(user);
            vo.setRead_yn("Y");
			mDataList.add(vo);
			scrollMyListViewToBottom();
			chatAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "send msg error : " + e.getMessage());
		}
	}
	@Override
	protected void onDestroy() {
		Log.d(DEBUG_TAG,"#### onDestroy");
		// Skips unregistering when finish() has already done it and set the field to null.
		if(mReceiver!=null){
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		super.onDestroy();
	}
	@Override
	public void finish() {
		Log.d(DEBUG_TAG,"#### finish");
		if(mReceiver!=null){
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and that exception is dropped here. The keyboard is hidden only when
            // unregistering succeeded.
            try {
                unregisterReceiver(mReceiver);
                mReceiver = null;
				Util.hideKeyboard(this);
            } catch (IllegalArgumentException e) {
            }
        }
		// When the caller's package equals STRPACKAGENAME, the result is set to "chat_out". This
		// replaces any result set just before finish, such as "msg_delete".
		if(this.getCallingActivity().getPackageName().equals(SuperApplication.STRPACKAGENAME)){
			Intent intent = getIntent();
			intent.putExtra("result", "chat_out");
			setResult(RESULT_OK, intent);
		}
		super.finish();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	// 뒤로가기 버튼 재정의
	@Override
	public void onBackPressed() {
		// Leaving needs confirmation. On confirm, the read update is sent before the activity
		// closes; cancel just keeps the room open.
		new android.app.AlertDialog.Builder(this).setMessage("대화를 종료합니다").setPositiveButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setMsgRead();
				finish();
			}
		}).setNegativeButton("취소", null).show();
	}
	/**
	 * Created during construction on the main thread, so every reply is handled on the UI thread
	 * and may touch views and mDataList directly.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DLog.d(DEBUG_TAG, "handler : " + msg);
			// The stored rows replace the whole list, and only then is the read update sent.
			if(msg.what == 100) {
				setMsgRead();
				resultList = (ArrayList) msg.obj;
				DLog.d(DEBUG_TAG, "resultList : " + resultList.size());
				mDataList.clear();
				mDataList.addAll(resultList);
				chatAdapter.notifyDataSetChanged();
			}else if(msg.what == 200) {
				getBlackList();
				scrollMyListViewToBottom();
			}else if (msg.what == 300){
				Toast.makeText(mContext,"찜등록완료!!",Toast.LENGTH_SHORT).show();
			} else if(msg.what == 400) {
				// Anything but "01" means the server refused the text, and the user is told so.
				String isSuccess = Util.jsonParser(msg.obj.toString(),"Result", "isSuccess");
				if(!"01".equals(isSuccess)){
					String errorCode = Util.jsonParser(msg.obj.toString(), "Result", "errorCode");
					Log.e(DEBUG_TAG, "@@@@errorCode : " + errorCode);
					Toast.makeText(mContext, "전송 오류!!", Toast.LENGTH_SHORT).show();
				}
			} else if(msg.what == 500) {
				// Image upload reply. "01" builds the thumbnail URL, stores a "[FILE]" message and
				// reloads from the database, "02" means the room was deleted and closes it, and
				// "00" only logs errorCode.
				Log.e(DEBUG_TAG, "msg.obj.toString() : "+msg.obj.toString());
				String isSuccess = Util.jsonParser(msg.obj.toString(),"Result", "isSuccess");
				Log.e(DEBUG_TAG, "isSuccess : "+isSuccess);
				if("01".equals(isSuccess)){
					String fileName = Util.jsonParser(msg.obj.toString(), "Result", "file_name");
					DLog.d(DEBUG_TAG,"########fileName : " + fileName);
					String file_name_url = "https://chat-server.example/" +"/upload/talk/"+superApp.myUserId+"/thum/thum_"+fileName;
					String messsage = "[FILE]" + file_name_url;
					if(!"".equals(messsage)){
						ChatMsgVo vo = new ChatMsgVo();
						vo.setMessage_key(seq);
						vo.setType((byte) 1);
						vo.setMemo(messsage);
						vo.setFrom_user_id(superApp.myUserId);
						vo.setReg_date(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
						vo.setTo_user_id(to_user_id);
						vo.setRead_yn("Y");
						mDataList.add(vo);
						superApp.mDbManager.setMessage(vo);
						// loadData replaces mDataList with the stored rows, so the vo added just
						// above is shown through the database reload.
						loadData();
					}
				}else if("02".equals(isSuccess)){
					Toast.makeText(mContext, "삭제된 대화방 입니다!!", Toast.LENGTH_SHORT).show();
					Intent intent = getIntent();
					intent.putExtra("result", "msg_delete");
					setResult(RESULT_OK, intent);
					finish();
				}else if("00".equals(isSuccess)){
					String errorCode = Util.jsonParser(msg.obj.toString(), "Result", "errorCode");
					Log.e(DEBUG_TAG, "errorCode : " + errorCode);
				}

            }else if(msg.what == 600) {
				// On "01", marks, deletes and clears this room and both user pairings from the
				// local database, then closes with the result "msg_delete".
				String isSuccess = Util.jsonParser(msg.obj.toString(),"Result", "isSuccess");
				if("01".equals(isSuccess)){
					Toast.makeText(mContext, "모든 대화가 삭제됨!!", Toast.LENGTH_SHORT).show();
					superApp.mDbManager.updateMsg(seq);
					superApp.mDbManager.deleteMsg(seq);
					superApp.mDbManager.deleteMsgUser1(to_user_id,superApp.myUserId);
					superApp.mDbManager.deleteMsgUser2(to_user_id,superApp.myUserId);
					Intent intent = getIntent();
					intent.putExtra("result", "msg_delete");
					setResult(RESULT_OK, intent);
					finish();
				}
            }else if(msg.what == 700) {
				String isSuccess = Util.jsonParser(msg.obj.toString(),"Result", "isSuccess");
				// Any isSuccess other than "00", including a missing value, shows the report-done
				// toast.
				if(!"00".equals(isSuccess)){
					Toast.makeText(mContext,"신고 완료",Toast.LENGTH_SHORT).show();
				}
            }else if(msg.what == 1000) {
				// Any answer other than "01" clears isBlackList. The second lookup, which asks
				// about the reverse direction, then starts.
				String isSuccess = Util.jsonParser(msg.obj.toString(),"Result", "isSuccess");
				if("01".equals(isSuccess)){
					isBlackList = true;
				}else{
					isBlackList = false;
				}
				getMyBlackList();
            }else if(msg.what == 1100) {
				String isSuccess = Util.jsonParser(msg.obj.toString(),"Result", "isSuccess");
				if("01".equals(isSuccess)){
					isMyBlackList = true;
				}else{
					isMyBlackList = false;
				}
            }else if(msg.what == 1200) {
				if(isMyBlackList){
				}
            }
			// This block runs after every message the handler receives, so the input's visibility
			// always follows the latest isMyBlackList.
			if(isMyBlackList){
				msg_block_text.setVisibility(View.VISIBLE);
				msg_send_input.setVisibility(View.GONE);
			}else{
				msg_block_text.setVisibility(View.GONE);
				msg_send_input.setVisibility(View.VISIBLE);
			}
        }
    };
    /**
     * user_id is the partner and black_user_id is this user. The reply arrives as what 1000.
     * Exceptions are ignored, so the flags keep their earlier values.
     */
    public void getBlackList(){
        try{
            JSONObject jsonObject = new JSONObject();
            JSONObject clientPara = new JSONObject();
            String url = "https://chat-server.example/" + "api/talk/getBlackList.json";
            clientPara.put("user_id",to_user_id);
            clientPara.put("black_user_id",superApp.myUserId);
            jsonObject.put("clientPara", clientPara);
            NaoJson getNaoJson = new NaoJson(handler,url, this,false,1000);
            getNaoJson.execute(jsonObject);
        }catch(Exception ignored){
        }
    }

    /**
     * Same request with the roles swapped, asking whether this user lists the partner. The reply
     * arrives as what 1100.
     */
    public void getMyBlackList(){
        try{
            JSONObject jsonObject = new JSONObject();
            JSONObject clientPara = new JSONObject();
            String url = "https://chat-server.example/" + "api/talk/getBlackList.json";
            clientPara.put("user_id",superApp.myUserId);
            clientPara.put("black_user_id",to_user_id);
            jsonObject.put("clientPara", clientPara);
            NaoJson getNaoJson = new NaoJson(handler,url, this,false,1100);
            getNaoJson.execute(jsonObject);
        }catch(Exception ignored){
        }
    }
	/**
	 * "DELETE" and "BLOCK" close the room and show a toast. Any other type adds the text when the
	 * sender is the current partner, and otherwise shows a snackbar about another room.
	 */
	@Override
	public void onMyEvent(HashMap msgMap) {
		DLog.d(DEBUG_TAG, "msgMap = " + msgMap);
        String type = (String) msgMap.get("type");
		DLog.d(DEBUG_TAG, "type = " + type);
        String msgUser = (String) msgMap.get("msgUser");
        if("DELETE".equals(type)){
            finish();
            Toast.makeText(mContext,"상대방이 대화를 삭제했습니다!!",Toast.LENGTH_SHORT).show();
        }else if("BLOCK".equals(type)){
            finish();
            Toast.makeText(mContext,"상대방이 대화를 차단했습니다!!",Toast.LENGTH_SHORT).show();
        }else{
			if(to_user_id.equals(msgUser)){
				String msgText= (String) msgMap.get("msgText");
				DLog.d(DEBUG_TAG, "msgText = " + msgText);
				addMsg(msgUser,msgText);
			}else{
                // The snackbar is moved to the top centre, on a fixed dark blue background.
                Snackbar snack = Snackbar.make(findViewById(R.id.chat_user), "다른 대화방에 새로운 메세지가 도착했습니다.", Snackbar.LENGTH_LONG);
                View view = snack.getView();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                view.setLayoutParams(params);
                view.setBackgroundColor(Color.parseColor("#002266"));

                snack.show();
			}
        }
	}

	private void scrollMyListViewToBottom() {
		// The posted run reads getCount() only when it fires 1500 ms later, so a row that
		// sendChatMessage notifies after this call is still included in the selection.
		mListView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mListView.setSelection(chatAdapter.getCount() - 1);
			}
		}, 1500);
	}

	private void checkPermissionsAndOpenPicker() {
		String[] permissions;
		// From Android 13 (TIRAMISU) image access needs READ_MEDIA_IMAGES instead of
		// READ_EXTERNAL_STORAGE. Only the permissions not yet granted are requested.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			permissions = new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_MEDIA_IMAGES};
		} else {
			permissions = new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE};
		}
		List<String> denied = new ArrayList<>();
		for (String perm : permissions) {
			if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
				denied.add(perm);
			}
		}
		if (!denied.isEmpty()) {
			ActivityCompat.requestPermissions(this, denied.toArray(new String[0]), REQ_PERMISSIONS);
		} else {
			openImagePicker();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The picker opens only if every returned result is granted. A single denial shows the
		// toast instead.
		if (requestCode == REQ_PERMISSIONS) {
			boolean granted = true;
			for (int res : grantResults) {
				if (res != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
			if (granted) {
				openImagePicker();
			} else {
				Toast.makeText(this,
						"권한을 허용해야 사진을 전송할 수 있습니다.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	private void openImagePicker() {
		TedImagePicker.with(this)
				.start(new OnSelectedListener() {
					@Override
					public void onSelected(Uri uri) {
						DLog.d(DEBUG_TAG,"#### TedBottomPicker uri : " + uri);
						// The resized copy is saved in the app's internal files directory, named
						// JPEG_ followed by the yyyyMMddHHmmssS timestamp and .jpg.
						File fileFile = getFilesDir();
						String getFile = fileFile.getPath();
						String imageFileName = "JPEG_" + Util.getCurrentDate("yyyyMMddHHmmssS")+".jpg";
						String newFilePath  = getFile+"/"+imageFileName;
						Util.resizeImageSave(mContext, uri, 300,  newFilePath);
						try {
							String save_url = "https://chat-server.example/" + "api/talk/insertChatMsg.json";
							HashMap msgMap = new HashMap<>();
							msgMap.put("message_key",seq);
							msgMap.put("from_user_id",superApp.myUserId);
							msgMap.put("to_user_id",to_user_id);
							msgMap.put("memo","FILE전송");
							msgMap.put("user_file",newFilePath);
							msgMap.put("point_user_id",point_user_id);
							msgMap.put("out_chat_point",out_chat_point);
							msgMap.put("user_point",SuperApplication.OUT_POINT);
							// NaoFile gets the local file path in user_file, and its reply comes
							// back to handler as what 500.
							NaoFile msgTask = new NaoFile(handler, save_url, mContext, true,500);
							msgTask.execute(msgMap);
						} catch (Exception e) {
							Log.e(DEBUG_TAG, "send image msg error : " + e.getMessage());
						}
					}
				});
	}

	/*****************
	 * 메세지 끝
	 **************/
}
