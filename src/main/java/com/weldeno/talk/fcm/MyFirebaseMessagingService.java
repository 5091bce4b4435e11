/*
 * Handles Firebase Cloud Messaging events for the chat app. A token refresh is posted to the
 * server along with the current user id. A data message carries JSON text under its "message" key,
 * and setMessage dispatches on its msg_cmd. Chat and group chat messages are saved through
 * superApp.mDbManager, and depending on which screen is on top they are broadcast to the open
 * screen or raised as a system notification. onMessageReceived must run first, because it sets
 * superApp, mContext and myPushYn, which every notification helper reads; each get*Noti sets
 * mNotiManager just before a noti* builder uses it.
 */
package com.weldeno.talk.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.view.HomeActivity;
import com.weldeno.talk.vo.ChatMsgVo;
import com.weldeno.talk.vo.GroupChatMsgVo;
import com.preference.PowerPreference;
import com.preference.Preference;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 *	FCM Push Service
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
	private static final String DEBUG_TAG = "##MyFirebaseMessagingService";

	//notification id
	private static final int NOTIFY_1 = 0x1001;	//notification
	/**
	 * Notification ids. A notification posted with an id already on screen replaces the earlier
	 * one. NOTIFY_1 is used for one-to-one talk, block, QnA, comment and manager notifications;
	 * NOTIFY_2 is used for CAM, notice and recommend notifications.
	 */
	private static final int NOTIFY_2 = 0x1002;	//notification

	/**
	 * Set to this service in onMessageReceived. The Intents, PendingIntents and
	 * Notification.Builders below are built from it, so it is null until a message has been
	 * received.
	 */
	private Context mContext;
	/**
	 * The Application instance cast to SuperApplication. It holds the user id, push setting, block
	 * flag, badge counts, channel settings and database manager used throughout this class.
	 */
	private SuperApplication superApp;

	/**
	 * Reassigned by every get*Noti method right before it calls a noti* builder, which calls
	 * notify on it.
	 */
	private NotificationManager mNotiManager =null;
	/**
	 * Not assigned anywhere in this class, so every builder passes its current value, null, to
	 * setLargeIcon.
	 */
	private Bitmap mChatLargeIcon;
	/**
	 * Created and released inside onMessageReceived; a non-null value there makes the method
	 * return early.
	 */
	private PowerManager.WakeLock sCpuWakeLock;

	/**
	 * Holds the msg_cmd of the last message parsed by setMessage, including commands that match no
	 * branch.
	 */
	private String notiType="";
	private String notiMessage="";
	/**
	 * Default PowerPreference file. Under the key "count" it holds a badge count as a string,
	 * written by setMessage before a talk notification and parsed by notiOreo.
	 */
	Preference messageCount = PowerPreference.getDefaultFile();

	/**
	 * Called by FCM when the registration token changes. The token is sent only when the trimmed
	 * superApp.myUserId is not empty, because the server request pairs it with that id. Any
	 * exception, including a failed cast or network error, is swallowed.
	 */
	@Override
	/**
	 * FCM Token 받음
	 */
	public void onNewToken(String refreshedToken){
		DLog.d(DEBUG_TAG, "FirebaseInstanceIDService : " + refreshedToken);

		try {
			// superApp may already be set if onMessageReceived ran earlier in this service
			// instance.
			if (superApp == null) {
				superApp = (SuperApplication) getApplicationContext();
			}
			if (!"".equals(Util.trim(superApp.myUserId))) {
				sendRegistrationToServer(refreshedToken);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Posts the token as a form body with fields fcm_token and user_id, using a new OkHttpClient
	 * for each call. It reads superApp.myUserId, so superApp must be set first, as onNewToken
	 * does.
	 */
	private void sendRegistrationToServer(String fcm_token) {
		OkHttpClient client = new OkHttpClient();

		//URL 가져오기
		String url = "https://talk.example/"+"api/talk/updateToken.do";

		RequestBody body = new FormBody.Builder()
				.add("fcm_token", fcm_token)
				.add("user_id", superApp.myUserId)
				.build();

		//결과 호출
		Request request = new Request.Builder()
				.url(url)
				.post(body)
				.build();

		try {
			// execute() blocks the calling thread until the server answers. The response is
			// closed unread and an IOException is only logged.
			client.newCall(request).execute().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * 메세지 수신
	 * @param remoteMessage FCM Api
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Handles one incoming message in four steps: log the payloads, resolve the push setting,
		// optionally wake the screen, then hand the data payload to setMessage. Messages with no
		// data payload are only logged.
		Log.d(DEBUG_TAG,	"############Message received from: " + remoteMessage.getFrom());

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			Log.d(DEBUG_TAG,	"####Notification Title: " + remoteMessage.getNotification().getTitle());
			Log.d(DEBUG_TAG,	"####Notification Body: " + remoteMessage.getNotification().getBody());
		}

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			Log.d(DEBUG_TAG,	"####Data Payload: " + remoteMessage.getData());
		}

		// Assigned on every message so that setMessage and the notification helpers, which run
		// later in this same call, see a non-null app and context.
		superApp = (SuperApplication) getApplicationContext();
		mContext = this;

		DLog.d(DEBUG_TAG, "### myPushYn : " + PowerPreference.getDefaultFile().getString("myPushYn"));
		// Resolves the push setting from preferences. An empty stored value becomes "A". The
		// checks below treat any value other than "N" as on, but the noti* builders only post when
		// the value is exactly "A". For example, a stored "Y" passes every "not N" check, sets
		// badge flags and sends badge broadcasts, yet no notification is shown.
		if ("".equals(Util.trim(PowerPreference.getDefaultFile().getString("myPushYn")))) {
			superApp.myPushYn = "A";
		} else {
			superApp.myPushYn = PowerPreference.getDefaultFile().getString("myPushYn");
		}

		DLog.d(DEBUG_TAG,	"Message data payload: " + remoteMessage.getData().size());
		if (remoteMessage.getData().size() > 0) {
			//푸시가 ON 일때만 동작
			if (!"N".equals(superApp.myPushYn)) {
				// While a wake lock object is held, this message is dropped here, before it is
				// parsed or stored.
				if(sCpuWakeLock != null) {
					return;
				}else {
					// Requests a screen-bright lock that turns the screen on when acquired
					// (ACQUIRE_CAUSES_WAKEUP) and resets the screen timeout on release
					// (ON_AFTER_RELEASE). It is released right after acquire, so the effect is a
					// short wake of the screen.
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					sCpuWakeLock = pm.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
							PowerManager.ACQUIRE_CAUSES_WAKEUP |
							PowerManager.ON_AFTER_RELEASE,
							"hi");

					sCpuWakeLock.acquire();

					if(sCpuWakeLock != null) {
						sCpuWakeLock.release();
						sCpuWakeLock = null;
					}
				}
			}

			// Only the "message" and "sender" data keys are carried forward. setMessage logs the
			// sender and parses "message" as JSON.
			HashMap<String, Object> messageMap = new HashMap<String, Object>();
			messageMap.put("message", remoteMessage.getData().get("message"));
			messageMap.put("sender", remoteMessage.getData().get("sender"));

			// When the user is blocked, the message is neither stored nor shown.
			if (!superApp.isBlock) {
				setMessage(messageMap);
			}
		}
	}

	private void setMessage(HashMap messagMap) {
		DLog.d(DEBUG_TAG, "##messagMap : " + messagMap);

		// The message string must be a JSON object with a msg_cmd key. Every other key read below
		// has toString called on it directly, so each key that a branch reads must be present in
		// the JSON.
		String msg = (String)messagMap.get("message");
		String sender = (String)messagMap.get("sender");
		DLog.d(DEBUG_TAG, "sender : " + sender);
		DLog.d(DEBUG_TAG, "msg : " + msg);

		JSONObject jsonParse = (JSONObject) JSONValue.parse(msg);
		String msg_cmd = jsonParse.get("msg_cmd").toString();
		// Only the last command is kept; nothing in this class reads notiType back.
		notiType = "";
		notiType = msg_cmd;

		//// 톡전송
		if ("CHAT".equals(msg_cmd)) {

			// reg_date is the device's current time at receipt, formatted as yyyy-MM-dd HH:mm:ss.
			// Any time sent by the server is not used.
			String message_key = jsonParse.get("message_key").toString();
			String from_user_id = jsonParse.get("from_user_id").toString();
			String memo = jsonParse.get("memo").toString();
			String reg_date = Util.getCurrentDate("yyyy-MM-dd HH:mm:ss");

			// One-to-one messages are always stored with this user as recipient, so the row's
			// direction is fixed as incoming.
			ChatMsgVo vo = new ChatMsgVo();
			boolean badge = false; // 뱃지 업데이트는 저장 후
			vo.setMemo(memo);
			vo.setFrom_user_id(from_user_id);
			vo.setReg_date(reg_date);
			vo.setTo_user_id(superApp.myUserId);
			vo.setMessage_key(message_key);

			DLog.d(DEBUG_TAG, "##STRPACKAGENAME : "+SuperApplication.STRPACKAGENAME);
			DLog.d(DEBUG_TAG, "##Util.getTopActivity(this) : "+Util.getTopActivity(this, SuperApplication.STRPACKAGENAME));
			DLog.d(DEBUG_TAG, "##message_key : "+ message_key);
			DLog.d(DEBUG_TAG, "##from_user_id : "+ from_user_id);
			DLog.d(DEBUG_TAG, "##memo : "+ memo);

			// App Isn't Active
			if(!isAppInForeground(this)) { //용용 어플리케이션이 앞에 없는 경우.
				// Background case: the message is stored unread. A notification is raised unless
				// push is "N".
				Log.d(DEBUG_TAG, "############App is in background");

				// Every path through this branch sets read_yn before the row is saved below.
				vo.setRead_yn("N");

				DLog.d(DEBUG_TAG, "##superApp.myPushYn : " + superApp.myPushYn);

				//푸시가 ON 일때만 동작
				if (!"N".equals(superApp.myPushYn)) {
					// Saves the current badge count, for example 3 as "3", before getTalkNoti, so
					// that notiOreo can parse it and call setNumber(3). The count itself is not
					// changed here.
					messageCount.putString("count", ""+superApp.iconBadgeCount);
					getTalkNoti("메세지알림", "신규 메세지가 있습니다");
					badge = true;
				}
			} else {
				//App Active
				Log.d(DEBUG_TAG, "############App is in foreground");
				//현재 톡화면에 있으면 바로 화면에 표시(broadcast) or noti 표시
				if ((SuperApplication.STRPACKAGENAME+".view.ChatActivity").equals(Util.getTopActivity(this, SuperApplication.STRPACKAGENAME))) {
					//완료
					vo.setRead_yn("Y");
					// The chat screen is open, so the message is marked read and sent to it as a
					// MESSAGE broadcast. No notification or badge update follows.
					sendMsgBroadcast(from_user_id, memo); //화면 update

				} else if ((SuperApplication.STRPACKAGENAME+".view.CamActivity").equals(Util.getTopActivity(this, SuperApplication.STRPACKAGENAME))) {
					// The CAM screen also receives the broadcast, but the message stays unread
					// because the chat screen was not showing it.
					sendMsgBroadcast(from_user_id, memo); //화면 update
					vo.setRead_yn("N");
				} else {
					//앱이 켜져있는 상태에서 톡방에 들어가 있는게 아닐때
					vo.setRead_yn("N");

					DLog.d(DEBUG_TAG, "##superApp.myPushYn : " + superApp.myPushYn);

					//푸시가 ON 일때만 동작
					if (!"N".equals(superApp.myPushYn)) {
						messageCount.putString("count", ""+superApp.iconBadgeCount);
						getTalkNoti("메세지알림", "신규 메세지가 있습니다");

						badge = true;
					}
				}
			} // if

			// sqlite 저장
			superApp.mDbManager.setMessage(vo);
			// Sends the BADGEUPDATE local broadcast only when a notification was raised above; a
			// chat shown on screen sends no badge update.
			if (badge) sendMessage(); // 뱃지 업데이트

		//그룹톡이 왔을때
		} else if ("GROUP_CHAT".equals(msg_cmd)) {

			// talk_seq later picks the notification id, and talk_code identifies the group for the
			// screen, badge and HomeActivity extra.
			String talk_code = jsonParse.get("talk_code").toString();
			String talk_seq = jsonParse.get("talk_seq").toString();
			String user_id = jsonParse.get("user_id").toString();
			String memo = jsonParse.get("memo").toString();
			String reg_date = Util.getCurrentDate("yyyy-MM-dd HH:mm:ss");

			DLog.d(DEBUG_TAG, "##talk_seq : "+ talk_seq);

			// talk_seq is not stored on the row. read_yn is set only on the branches for other
			// users' messages, and only those rows are saved below.
			GroupChatMsgVo vo = new GroupChatMsgVo();
			boolean badge = false; // 뱃지 업데이트는 저장 후
			vo.setMemo(memo);
			vo.setReg_date(reg_date);
			vo.setUser_id(user_id);
			vo.setTalk_code(talk_code);

			DLog.d(DEBUG_TAG, "##STRPACKAGENAME : "+SuperApplication.STRPACKAGENAME);
			DLog.d(DEBUG_TAG, "##Util.getTopActivity(this) : "+Util.getTopActivity(this, SuperApplication.STRPACKAGENAME));
			DLog.d(DEBUG_TAG, "##talk_code : "+ talk_code);
			DLog.d(DEBUG_TAG, "##talk_seq : "+ talk_seq);
			DLog.d(DEBUG_TAG, "##user_id : "+ user_id);
			DLog.d(DEBUG_TAG, "##memo : "+ memo);

			// App Isn't Active
			if(!isAppInForeground(this)) { //용용 어플리케이션이 앞에 없는 경우.
				Log.d(DEBUG_TAG, "############App is in background");

				// This user's own group messages coming back from the server are skipped entirely
				// here and are not stored below.
				if (!superApp.myUserId.equals(user_id)) {
					DLog.d(DEBUG_TAG, "##user_id 2 : "+ user_id);
					vo.setRead_yn("N");

					DLog.d(DEBUG_TAG, "##superApp.myPushYn : " + superApp.myPushYn);

					//푸시가 ON 일때만 동작
					if (!"N".equals(superApp.myPushYn)) {
						//Text 카운트를 넣어준다
						Log.d(DEBUG_TAG, "############superApp.iconBadgeCount : " + superApp.iconBadgeCount);
						// Stores the group badge count under the same "count" key that one-to-one
						// talk uses, so notiOreo shows whichever count was written last.
						messageCount.putString("count", ""+superApp.iconGroupBadgeCount);

						// An empty sequence is treated as "0", which selects the fixed NOTIFY_1
						// id. Any other value is parsed as the notification id; for example "57"
						// posts with id 57, so different sequences stay separate. A non-numeric
						// value throws NumberFormatException.
						if ("".equals(talk_seq)) {
							talk_seq = "0";
						}

						// A memo containing "[FILE]" anywhere is replaced by a fixed file-transfer
						// label, so the raw file marker never appears as the notification title.
						if (memo.indexOf("[FILE]") >= 0) {
							memo = "파일전송";
						}

						if ("0".equals(talk_seq)) {
							getTalkNoti("메세지알림", memo);
						} else {
							getTalkNoti("메세지알림", memo, Integer.parseInt(talk_seq), talk_code);
						}
						Log.d(DEBUG_TAG, "----------------------------------");
						badge = true;
					}
				}

			} else {
				//App Active
				DLog.d(DEBUG_TAG, "##memo1 : "+ SuperApplication.STRPACKAGENAME+".view.GroupChatActivity");
				DLog.d(DEBUG_TAG, "##memo2 : "+ Util.getTopActivity(this, SuperApplication.STRPACKAGENAME));

				//현재 톡화면에 있으면 바로 화면에 표시(broadcast) or noti 표시
				if ((SuperApplication.STRPACKAGENAME+".view.GroupChatActivity").equals(Util.getTopActivity(this, SuperApplication.STRPACKAGENAME))) {

					//완료
					if (!superApp.myUserId.equals(user_id)) {
						// Group chat screen on top: another user's message is marked read and
						// broadcast with its talk_code, so the screen can check whether the
						// message belongs to the room it shows.
						DLog.d(DEBUG_TAG, "##user_id 1 : "+ user_id);
						vo.setRead_yn("Y");
						sendGroupMsgBroadcast(talk_code, user_id, memo); //화면 update
					}

				} else {
					//앱이 켜져있는 상태에서 톡방에 들어가 있는게 아닐때
					if (!superApp.myUserId.equals(user_id)) {
						// App open but not in this group room: same handling as the background
						// case, including the "0" sequence rule and the file label.
						DLog.d(DEBUG_TAG, "##user_id 2 : "+ user_id);
						vo.setRead_yn("N");

						DLog.d(DEBUG_TAG, "##superApp.myPushYn : " + superApp.myPushYn);

						//푸시가 ON 일때만 동작
						if (!"N".equals(superApp.myPushYn)) {
							//Text 카운트를 넣어준다
							messageCount.putString("count", ""+superApp.iconGroupBadgeCount);

							// Same fallback as in the background branch: an empty sequence maps to
							// "0" and the fixed id.
							if ("".equals(talk_seq)) {
								talk_seq = "0";
							}

							if (memo.indexOf("[FILE]") >= 0) {
								memo = "파일전송";
							}


							if ("0".equals(talk_seq)) {
								getTalkNoti("메세지알림", memo);
							} else {
								getTalkNoti("메세지알림", memo, Integer.parseInt(talk_seq), talk_code);
							}
							badge = true;
						}
					} // if
				} // if
			} // if

			// sqlite 저장(자기 메세지가 아닌경우만)
			if (!superApp.myUserId.equals(user_id)) {
				// At this point read_yn has been set on every path that reaches here, because each
				// branch sets it for other users' messages.
				superApp.mDbManager.setGroupMessage(vo);
				// The badge broadcast carries talk_code so receivers can update the count of that
				// one group.
				if (badge) sendGroupMessage(talk_code); // 뱃지업데이트
			}

		// 공지사항
		} else if ("NOTICE".equals(msg_cmd)) {

			//푸시가 ON 일때만 동작
			if (!"N".equals(superApp.myPushYn)) {
				// getNoticeNoti builds with notiOreo or notiOverJelly, so the notification shows
				// only the title and the arrival time. The memo reaches HomeActivity only through
				// the "memo" extra.
				String title = jsonParse.get("title").toString();
				String memo = jsonParse.get("memo").toString();
				getNoticeNoti("공지사항 알림", title, memo);
			}

		// 공지사항
		} else if ("NOTICE_SAVE".equals(msg_cmd)) {

			//푸시가 ON 일때만 동작
			if (!"N".equals(superApp.myPushYn)) {
				// Handled exactly like NOTICE.
				String title = jsonParse.get("title").toString();
				String memo = jsonParse.get("memo").toString();
				getNoticeNoti("공지사항 알림", title, memo);
			}


		// 관리자가 보낸 메세지
		} else if ("MANAGER_MEMO".equals(msg_cmd)) {

			//푸시가 ON 일때만 동작
			if (!"N".equals(superApp.myPushYn)) {
				// The manager memo becomes the notification text under a fixed title, and it is
				// also passed to HomeActivity as the "msg" extra.
				String memo = jsonParse.get("memo").toString();
				getManagerNoti("메세지 알림", "메세지가 있습니다.", memo);
			}

		//추천사항
		} else if ("RECOMMEND".equals(msg_cmd)) {


			// Commands matching none of these branches do nothing beyond updating notiType.
			DLog.d(DEBUG_TAG, "##RECOMMEND superApp.myPushYn : "+superApp.myPushYn);

			//푸시가 ON 일때만 동작
			if (!"N".equals(superApp.myPushYn)) {
				// Unlike NOTICE, recommend notifications use the Notice builders, so the memo
				// appears as the notification text.
				String title = jsonParse.get("title").toString();
				String memo = jsonParse.get("memo").toString();
				getRecommendNoti("메세지 알림", title, memo);
			}
		}

	} // setMessage



	/**
	 * 차단된 유저를 갱신
	 * @param user 유저아이디
	 * @param msg 메세지
	 */
	public void sendBlockBroadcast(String user, String msg) {
		// Sends a normal broadcast limited by setPackage to this app's own receivers, with action
		// BLOCK and extras msgUser and msgText.
		Intent intent = new Intent();
		intent.setAction("com.of.talk.BLOCK");
		intent.setPackage(getPackageName());
		intent.putExtra("msgUser", user);
		intent.putExtra("msgText", msg);
		sendBroadcast(intent);
	}

	/**
	 * 삭제된 유저를 갱신
	 * @param user 유저아이디
	 * @param msg 메세지
	 */
	public void sendDeleteBroadcast(String user, String msg) {
		// Same form as the block broadcast, with action DELETE.
		Intent intent = new Intent();
		intent.setAction("com.of.talk.DELETE");
		intent.setPackage(getPackageName());
		intent.putExtra("msgUser", user);
		intent.putExtra("msgText", msg);
		sendBroadcast(intent);
	}

	/**
	 * 뱃지를 갱신
	 */
	private void sendMessage() {
		// Sent through LocalBroadcastManager, so only receivers registered with
		// LocalBroadcastManager get it. Receivers of BADGE tell one-to-one and group updates apart
		// by msgType.
		Intent intent = new Intent();
		intent.setAction("com.of.talk.BADGE");
		intent.putExtra("msgText", "");
		intent.putExtra("msgType", "BADGEUPDATE");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * 그룹톡 뱃지를 갱신
	 */
	private void sendGroupMessage(String talk_code) {

		Log.d(DEBUG_TAG, "---------------------------------- talk_code : " + talk_code);
		// Group variant of the badge update that also carries the group's talk_code as msgCode.
		Intent intent = new Intent();
		intent.setAction("com.of.talk.BADGE");
		intent.putExtra("msgCode", talk_code);
		intent.putExtra("msgText", "");
		intent.putExtra("msgType", "BADGEGROUPUPDATE");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}


	/**
	 * 그룹톡 뱃지를 갱신
	 */
	private void sendGroupMessage() {

		// Same as the group badge update but without msgCode, for receivers that refresh every
		// group count.
		Intent intent = new Intent();
		intent.setAction("com.of.talk.BADGE");
		intent.putExtra("msgText", "");
		intent.putExtra("msgType", "BADGEGROUPUPDATE");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}


	/**
	 * RANDOM 메세지를 전송
	 * @param msg 메세지
	 * @param msg_cmd 명령어
	 */
	public void sendRandomMsgBroadcast(String msg, String msg_cmd){
		// Local broadcast on the RANDOM action, with the command passed as msgType.
		Intent intent = new Intent();
		intent.setAction("com.of.talk.RANDOM");
		intent.putExtra("msgText", msg);
		intent.putExtra("msgType", msg_cmd);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * 일대일톡이 왔올 때 메세지를 전송
	 * @param user 유저아이디
	 * @param msg 메세지
	 */
	public void sendMsgBroadcast(String user, String msg) {
		// A Context broadcast rather than a local one, so the chat screen must register its
		// receiver with the Context to get MESSAGE.
		Intent intent = new Intent();
		intent.setAction("com.of.talk.MESSAGE");
		intent.setPackage(getPackageName());
		intent.putExtra("msgUser", user);
		intent.putExtra("msgText", msg);
		sendBroadcast(intent);
	}

	/**
	 * 그룹톡이 왔을때 메세지를 전송
	 * @param talk_code 그룹톡코드
	 * @param user 유저아이디
	 * @param msg 메세지
	 */
	public void sendGroupMsgBroadcast(String talk_code, String user, String msg) {
		// Context broadcast for group chat screens; talk_code lets a screen ignore messages for
		// other rooms.
		Intent intent = new Intent();
		intent.setAction("com.of.talk.GROUP_MESSAGE");
		intent.setPackage(getPackageName());
		intent.putExtra("msgUser", user);
		intent.putExtra("msgText", msg);
		intent.putExtra("talk_code", talk_code);
		sendBroadcast(intent);
	}

	/**
	 * CAM 메세지를 전송
	 * @param msg 메세지
	 * @param msg_cmd 명령어
	 */
	public void sendCamNoBroadcast(String msg, String msg_cmd){
		// Shares the RANDOM action, so receivers can tell CAM messages from random ones only by
		// msgType.
		Intent intent = new Intent();
		intent.setAction("com.of.talk.RANDOM"); //RANDOM 과 동일 함.
		intent.putExtra("msgText", msg);
		intent.putExtra("msgType", msg_cmd);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * 톡메세지 알림
	 * @param ticker 알람메세지
	 * @param title 타이틀
	 * @param moti_id Notification ID
	 * @param talk_code 그룹톡코드
	 */
	public void getTalkNoti(String ticker, String title, int moti_id, String talk_code) {
		// Group talk notification. The PendingIntent request code is the current time in
		// milliseconds cast to int, so each notification gets its own PendingIntent and its extras
		// do not overwrite an earlier one's.
		superApp.isExtra = true;
		Intent it = new Intent(mContext, HomeActivity.class);

		it.putExtra("mode", "GROUP_TALK_NOTI");
		it.putExtra("talk_code", talk_code);

		it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent content;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Android 12 and later require an explicit mutability flag, so the immutable flag is
			// used there; older versions use FLAG_UPDATE_CURRENT.
			content = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), it, PendingIntent.FLAG_IMMUTABLE); //31
		} else {
			content = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), it, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// Assigned here because notiOreo and notiOverJelly call notify on this field.
		mNotiManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

		// 버전체크 후 실행
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			// Versions before Oreo build without a notification channel; Oreo and later go through
			// notiOreo, which creates the channel first.
			notiOverJelly(ticker, title, content, moti_id, R.drawable.titlebar_icon);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notiOreo(ticker, title, content, moti_id, R.drawable.titlebar_icon);
		}
	}

	/**
	 * 톡메세지 알림
	 * @param ticker 알람메세지
	 * @param title 타이틀
	 */
	public void getTalkNoti(String ticker, String title) {
		// One-to-one variant: mode TALK_NOTI and the fixed id NOTIFY_1, so each new talk
		// notification replaces the previous one.
		superApp.isExtra = true;
		Intent it = new Intent(mContext, HomeActivity.class);

		it.putExtra("mode", "TALK_NOTI");

		it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent content;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			content = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), it, PendingIntent.FLAG_IMMUTABLE); //31
		} else {
			content = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), it, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		mNotiManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

		// 버전체크 후 실행
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			notiOverJelly(ticker, title, content, NOTIFY_1, R.drawable.titlebar_icon);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notiOreo(ticker, title, content, NOTIFY_1, R.drawable.titlebar_icon);
		}
	}

	/**
	 * 차단 메세지 알림
	 * @param ticker 알람메세지
	 * @param title 타이틀
	 * @param text 본문
	 * @param message 메세지
	 */
	public void getBlockNoti(String ticker, String title, String text, String message) {
		// Opens HomeActivity with mode BLOCK_NOTI and the message as an extra, and shows title
		// plus text through the Notice builders.
		superApp.isExtra = true;
		Intent it = new Intent(mContext, HomeActivity.class);

		it.putExtra("mode", "BLOCK_NOTI");
		it.putExtra("message", message);

		it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent content;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			content = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), it, PendingIntent.FLAG_IMMUTABLE); //31
		} else {
			content = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), it, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		mNotiManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

		// 버전체크 후 실행
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			notiOverJellyNotice(ticker, title, text, content, NOTIFY_1, R.drawable.titlebar_icon);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notiOreoNotice(ticker, title, text, content, NOTIFY_1, R.drawable.titlebar_icon);
		}
	}

	/**
	 * QnA 질문메세지 알림
	 * @param ticker 알람메세지
	 * @param title 타이틀
	 * @param text 본문
	 */
	public void getQnaNoti(String ticker, String title, String text) {
		// QnA variant: mode QNA_NOTI and no extra besides the mode.
		superApp.isExtra = true;
		Intent it = new Intent(mContext, HomeActivity.class);

		it.putExtra("mode", "QNA_NOTI");

		it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent content;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			content = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), it, PendingIntent.FLAG_IMMUTABLE); //31
		} else {
			content = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), it, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		mNotiManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

		// 버전체크 후 실행
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			notiOverJellyNotice(ticker, title, text, content, NOTIFY_1, R.drawable.titlebar_icon);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notiOreoNotice(ticker, title, text, content, NOTIFY_1, R.drawable.titlebar_icon);
		}
	}

	/**
	 * 댓글알림
	 * @param ticker 알람메세지
	 * @param title 타이틀
	 * @param text 본문
	 */
	public void getCommentNoti(String ticker, String title, String text) {
		// Comment variant: mode COMMENT_NOTI and id NOTIFY_1.
		superApp.isExtra = true;
		Intent it = new Intent(mContext, HomeActivity.class);

		it.putExtra("mode", "COMMENT_NOTI");

		it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent content;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			content = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), it, PendingIntent.FLAG_IMMUTABLE); //31
		} else {
			content = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), it, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		mNotiManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

		// 버전체크 후 실행
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			notiOverJellyNotice(ticker, title, text, content, NOTIFY_1, R.drawable.titlebar_icon);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notiOreoNotice(ticker, title, text, content, NOTIFY_1, R.drawable.titlebar_icon);
		}
	}

	/**
	 * CAM 알림
	 * @param ticker 알람메세지
	 * @param title 타이틀
	 * @param text 본문
	 * @param msg 메세지
	 */
	public void getCamNoti(String ticker, String title, String text, String msg) {
		// CAM variant: uses NOTIFY_2, so it replaces notice and recommend notifications rather
		// than talk ones.
		superApp.isExtra = true;
		Intent it = new Intent(mContext, HomeActivity.class);

		it.putExtra("mode", "CAM_NOTI");
		it.putExtra("msg", msg);

		it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent content;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			content = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), it, PendingIntent.FLAG_IMMUTABLE); //31
		} else {
			content = PendingIntent.getActivity(mContext, (int)System.currentTimeMillis(), it, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		mNotiManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

		// 버전체크 후 실행
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			notiOverJellyNotice(ticker, title, text, content, NOTIFY_2, R.drawable.titlebar_icon);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notiOreoNotice(ticker, title, text, content, NOTIFY_2, R.drawable.titlebar_icon);
		}
	}

	/**
	 * 공지사항이 올 때 발송
	 * @param ticker 알람메세지
	 * @param title 타이틀
	 * @param text 본문
	 */
	public void getNoticeNoti(String ticker, String title, String text) {
		// Opens HomeActivity with mode MANAGER_NOTI and the title and memo as extras. Because it
		// uses the talk builders, the visible text is the arrival time, not the memo.
		superApp.isExtra = true;
		Intent it = new Intent(mContext, HomeActivity.class);

		it.putExtra("mode", "MANAGER_NOTI");
		it.putExtra("title", title);
		it.putExtra("memo", text);

		it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent content;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			content = PendingIntent.getActivity(mContext, (int) System.currentTimeMillis(), it, PendingIntent.FLAG_IMMUTABLE); //31
		} else {
			content = PendingIntent.getActivity(mContext, (int) System.currentTimeMillis(), it, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		mNotiManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

		// 버전체크 후 실행
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			notiOverJelly(ticker, title, content, NOTIFY_2, R.drawable.titlebar_icon);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notiOreo(ticker, title, content, NOTIFY_2, R.drawable.titlebar_icon);
		}
	}

	/**
	 * 추천사항이 올 때 발송
	 * @param ticker 알람메세지
	 * @param title 타이틀
	 * @param text 본문
	 */
	public void getRecommendNoti(String ticker, String title, String text) {
		// Recommend variant: mode RECOMMEND with title and memo extras, and the memo is shown as
		// the notification text.
		superApp.isExtra = true;
		Intent it = new Intent(mContext, HomeActivity.class);

		it.putExtra("mode", "RECOMMEND");
		it.putExtra("title", title);
		it.putExtra("memo", text);

		it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent content;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			content = PendingIntent.getActivity(mContext, (int) System.currentTimeMillis(), it, PendingIntent.FLAG_IMMUTABLE); //31
		} else {
			content = PendingIntent.getActivity(mContext, (int) System.currentTimeMillis(), it, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		mNotiManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

		// 버전체크 후 실행
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			notiOverJellyNotice(ticker, title, text, content, NOTIFY_2, R.drawable.titlebar_icon);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notiOreoNotice(ticker, title, text, content, NOTIFY_2, R.drawable.titlebar_icon);
		}
	}

	/**
	 * 관리자에서 메세지가 왔을 때 발송
	 * @param ticker 알람메세지
	 * @param title 타이틀
	 * @param text 본문
	 */
	public void getManagerNoti(String ticker, String title, String text) {
		// Manager memo variant: mode MANAGER_WRITE_NOTI with the memo as the "msg" extra.
		superApp.isExtra = true;
		Intent it = new Intent(mContext, HomeActivity.class);

		it.putExtra("mode", "MANAGER_WRITE_NOTI");
		it.putExtra("msg", text);

		it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent content;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			content = PendingIntent.getActivity(mContext, (int) System.currentTimeMillis(), it, PendingIntent.FLAG_IMMUTABLE); //31
		} else {
			content = PendingIntent.getActivity(mContext, (int) System.currentTimeMillis(), it, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		mNotiManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);

		// 버전체크 후 실행
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			notiOverJellyNotice(ticker, title, text, content, NOTIFY_1, R.drawable.titlebar_icon);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notiOreoNotice(ticker, title, text, content, NOTIFY_1, R.drawable.titlebar_icon);
		}
	}

	/**
	 * 노티바 생성 android 버전 낮을때
	 * @param ticker 알람메세지
	 * @param title 타이틀
	 * @param content PendingIntent
	 * @param notiInt 노티인텐트
	 * @param icon 아이콘이미지
	 */
	private void notiOverJelly(String ticker, String title, PendingIntent content, int notiInt, int icon) {
		// Pre-Oreo talk-style builder. It posts only when myPushYn is exactly "A", and its text is
		// the current time followed by an arrival suffix. In the vibration array, values alternate
		// between wait and vibrate durations, so 0,300 repeated four times gives 1200 ms of
		// vibration with no gaps.
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		//푸시On일때만 자체적으로 푸시알림
		if ("A".equals(superApp.myPushYn)) {
			Notification notify = new Notification.Builder(mContext)
					.setTicker(ticker)
					.setAutoCancel(true)
					.setContentTitle(title)
					.setContentText(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss") + " 도착")
					.setContentIntent(content)
					.setSmallIcon(icon)
					.setLargeIcon(mChatLargeIcon)
					.setGroupSummary(true)
					.setWhen(System.currentTimeMillis())
					.setPriority(Notification.PRIORITY_HIGH) //HEADS_UP
					.setDefaults(Notification.DEFAULT_ALL)
					.setVisibility(Notification.VISIBILITY_PUBLIC)
					.setSound(alarmSound)
					.setVibrate(new long[] {0, 300, 0, 300, 0, 300, 0, 300 }) //진동추가
					.build();

			mNotiManager.notify(notiInt, notify); // id 는 고유값으로 나중에 삭제할때 사용.
		}
	}


	private void notiOreo(String ticker, String title, PendingIntent content, int notiInt, int icon) {
		// Reads the saved badge count for setNumber. An empty value gives 0, and a non-numeric
		// value throws NumberFormatException; for example "12" gives 12.
		DLog.d(DEBUG_TAG, "### messageCount.getString : "+messageCount.getString("count"));

		int msgCount = 0;
		if ("".equals(messageCount.getString("count"))) {
			msgCount = 0;
		} else {
			msgCount = Integer.parseInt(messageCount.getString("count"));
		}

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// 버전체크 후 실행
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			int importance = NotificationManager.IMPORTANCE_HIGH;
			// Called on every notification with the same channel id. Once a channel exists,
			// Android keeps its importance and sound, so changing those settings here does not
			// affect a channel already created on a device.
			NotificationChannel mChannel = new NotificationChannel(superApp.channelId, superApp.channelName, importance);
			mChannel.setDescription(superApp.channelDescription);
			mChannel.enableLights(true);
			mChannel.enableVibration(true);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			mChannel.setSound(alarmSound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
			mNotiManager.createNotificationChannel(mChannel);
		}

		//푸시On일때만 자체적으로 푸시알림
		if ("A".equals(superApp.myPushYn)) {
			// Built on superApp.channelId. Like the pre-Oreo builder, it posts only when myPushYn
			// is "A", and it also shows the parsed count.
			Notification notify = new Notification.Builder(mContext, superApp.channelId)
					.setTicker(ticker)
					.setAutoCancel(true)
					.setContentTitle(title)
					.setContentText(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss") + " 도착")
					.setContentIntent(content)
					.setSmallIcon(icon)
					.setLargeIcon(mChatLargeIcon)
					.setGroupSummary(true)
					.setWhen(System.currentTimeMillis())
					.setSound(alarmSound)
					.setVibrate(new long[] {0, 300, 0, 300, 0, 300, 0, 300 }) //진동추가
					.setNumber(msgCount) //카운트 붙이기
					.setPriority(Notification.PRIORITY_HIGH) //HEADS_UP
					.setDefaults(Notification.DEFAULT_ALL)
					.setVisibility(Notification.VISIBILITY_PUBLIC)
					.build();

			mNotiManager.notify(notiInt, notify); // id 는 고유값으로 나중에 삭제할때 사용.
		}
	}

	/**
	 * 노티바 생성 android 버전 낮을때
	 * @param ticker 알람메세지
	 * @param title 타이틀
	 * @param text 본문
	 * @param content PendingIntent
	 * @param notiInt 노티인텐트
	 * @param icon 아이콘이미지
	 */
	private void notiOverJellyNotice(String ticker, String title, String text, PendingIntent content, int notiInt, int icon) {
		// Same as notiOverJelly except that the caller's text replaces the arrival time as the
		// notification text.
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		//푸시On일때만 자체적으로 푸시알림
		if ("A".equals(superApp.myPushYn)) {
			Notification notify = new Notification.Builder(mContext)
					.setTicker(ticker)
					.setAutoCancel(true)
					.setContentTitle(title)
					.setContentText(text)
					.setContentIntent(content)
					.setSmallIcon(icon)
					.setLargeIcon(mChatLargeIcon)
					.setGroupSummary(true)
					.setWhen(System.currentTimeMillis())
					.setPriority(Notification.PRIORITY_HIGH)
					.setDefaults(Notification.DEFAULT_ALL)
					.setVisibility(Notification.VISIBILITY_PUBLIC)
					.setSound(alarmSound)
					.setVibrate(new long[] {0, 300, 0, 300, 0, 300, 0, 300 }) //진동추가
					.build();

			mNotiManager.notify(notiInt, notify); // id 는 고유값으로 나중에 삭제할때 사용.
		}
	}


	/**
	 * Oreo-and-later builder on the same channel as notiOreo, showing the caller's text. It sets
	 * no count number.
	 */
	private void notiOreoNotice(String ticker, String title, String text, PendingIntent content, int notiInt, int icon) {
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// 버전체크 후 실행
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel mChannel = new NotificationChannel(superApp.channelId, superApp.channelName, importance);
			mChannel.setDescription(superApp.channelDescription);
			mChannel.enableLights(true);
			mChannel.enableVibration(true);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			mChannel.setSound(alarmSound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
			mNotiManager.createNotificationChannel(mChannel);
		}

		//푸시On일때만 자체적으로 푸시알림
		if ("A".equals(superApp.myPushYn)) {
			Notification notify = new Notification.Builder(mContext, superApp.channelId)
					.setTicker(ticker)
					.setAutoCancel(true)
					.setContentTitle(title)
					.setContentText(text)
					.setContentIntent(content)
					.setSmallIcon(icon)
					.setLargeIcon(mChatLargeIcon)
					.setGroupSummary(true)
					.setWhen(System.currentTimeMillis())
					.setSound(alarmSound)
					.setVibrate(new long[] {0, 300, 0, 300, 0, 300, 0, 300 }) //진동추가
					.setPriority(Notification.PRIORITY_HIGH)
					.setDefaults(Notification.DEFAULT_ALL)
					.setVisibility(Notification.VISIBILITY_PUBLIC)
					.build();

			mNotiManager.notify(notiInt, notify); // id 는 고유값으로 나중에 삭제할때 사용.
		}
	}


	/**
	 * 현재 앱이 포그라운드에 있는지 체크
	 * @param context 현재 작업 context
	 * @return bool 포그라운드 여부
	 */
	private boolean isAppInForeground(final Context context) {
		// Counts as foreground only when a running process named exactly as the package has
		// IMPORTANCE_FOREGROUND; processes with a suffixed name do not match. A null manager or
		// process list gives false, which sends messages down the background path.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if(am==null) return false;

		// 실행 중인 프로세스 목록
		final List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
		if(runningProcesses==null) return false;

		String packageName = context.getPackageName();
		for(ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
			if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& processInfo.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

}
