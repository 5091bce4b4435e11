/*
 * Drives the app's start screen. It checks the network, may start location updates, and after a
 * 1200 ms delay runs a chain of server requests: loginCheck, versionCheck, a runtime permission
 * prompt, login, then getSetupPoint, ending in HomeActivity. Each request passes a code (100 to
 * 500) that the single handler branches on, and that branch decides the next call. User, point and
 * location values are written into SuperApplication fields and into the default PowerPreference
 * file for later screens. Most failure paths show a Toast or dialog and close the activity.
 */
package com.weldeno.talk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;
import com.google.gson.JsonObject;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.weldeno.talk.nao.Nao;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.nao.NaoService;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.view.BlockActivity;
import com.weldeno.talk.view.HomeActivity;
import com.weldeno.talk.view.JoinActivity;
import com.preference.PowerPreference;
import com.preference.Preference;

import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class MainActivity extends AppCompatActivity {

	private static final String DEBUG_TAG = "##MainActivity";

	/**
	 * Application-wide object, cast in onCreate, whose fields carry the session, location and
	 * point settings read by later activities.
	 */
	private SuperApplication superApp;
	/**
	 * Set to this in onCreate before isOnline runs, because isOnline reads system services through
	 * it.
	 */
	private Context mContext;
	/**
	 * Stays 0 until the 300 branch or onActivityResult parses the installed version, so the first
	 * getUser request from loginCheck sends "0".
	 */
	private int versionCode;

	/**
	 * Filled only when the server reports a newer version; the yes button of createMessage opens
	 * it.
	 */
	private String app_url = "";
	/**
	 * Built only when the stored GPS flag is "Y"; otherwise it stays null and the delayed log
	 * prints null.
	 */
	private LocationRequest locationRequest;

	/**
	 * Newest fix from the last location batch.
	 */
	private Location mLocation;
	private FusedLocationProviderClient mFusedLocationClient;
	/**
	 * Non-null only when updates were actually requested; onDestroy tests it before removing
	 * updates.
	 */
	private LocationCallback locationCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 제목표시줄 제거

		superApp = (SuperApplication)getApplicationContext();

		mContext = this;
		setContentView(R.layout.main);

		// The int from Util.netCheck is stored as text, so a result of 1 becomes "1".
		int netCheck = Util.netCheck(this);
		superApp.netType = ""+netCheck;

		if (isOnline()) {
			DLog.d(DEBUG_TAG, "onCreate : ");
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			superApp.deviceWidth = displayMetrics.widthPixels;
			superApp.deviceHeight = displayMetrics.heightPixels;

			// A missing "myGpsYn" entry reads as "N", so location work only runs once that entry
			// has been saved as "Y".
			String gpsYn = PowerPreference.getDefaultFile().getString("myGpsYn","N");
			DLog.d(DEBUG_TAG, "@@@@@@@@@@@@@@@@@@@@gpsYn : " + gpsYn);
			if ("Y".equals(gpsYn)){
				DLog.d(DEBUG_TAG, "=====================================1");
				LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
				// myGpsYn is only raised to "Y" here when the GPS provider is on; it is not
				// lowered otherwise.
				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					superApp.myGpsYn = "Y";
				}

				DLog.d(DEBUG_TAG, "superApp.myGpsYn : " + superApp.myGpsYn);

				// 2 * 60 * 1000 = 120000 ms, so updates are requested every two minutes, and the
				// minimum interval is the same, so none arrive faster.
				locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2 * 60 * 1000)
						.setMinUpdateIntervalMillis(2 * 60 * 1000)
						.build();

				DLog.d(DEBUG_TAG, "superApp.locationRequest : " + locationRequest);
				LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
				builder.addLocationRequest(locationRequest);

				// The 1200 ms loginCheck is posted before the permission test below, so the login
				// chain starts even when that test returns early.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						DLog.d(DEBUG_TAG, "superApp.locationRequest3 : " + locationRequest);
						loginCheck();
					}
				}, (long)(1.2*1000));

				mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

				// With neither fine nor coarse location granted, onCreate returns before any
				// callback is built, so no updates are requested and locationCallback stays null.
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return;
				}

				locationCallback = new LocationCallback() {
					@Override
					public void onLocationResult(LocationResult locationResult) {
						super.onLocationResult(locationResult);

						List<Location> locationList = locationResult.getLocations();

						if (locationList.size() > 0) {
							// A batch may hold several fixes; the last one is the most recent.
							mLocation = locationList.get(locationList.size() - 1);

							String markerSnippet = "위도:" + String.valueOf(mLocation.getLatitude())
									+ " 경도:" + String.valueOf(mLocation.getLongitude());
							DLog.d(DEBUG_TAG, "onLocationResult : " + markerSnippet);

							// Coordinates are written when latitude or longitude differs from the
							// held strings.
							if (!superApp.myLat.equals(""+mLocation.getLatitude()) || !superApp.myLng.equals(""+mLocation.getLongitude())){
								// Both values are also saved under myLat and myLng, so they
								// persist in the default preference file beyond this run.
								superApp.myLat = mLocation.getLatitude()+"";
								superApp.myLng = mLocation.getLongitude()+"";
								Preference defult = PowerPreference.getDefaultFile();
								defult.putString("myLat", superApp.myLat);
								defult.putString("myLng", superApp.myLng);
							}
						}
					}
				};

				DLog.d(DEBUG_TAG, "superApp.locationRequest 2: " + locationRequest);
				// onCreate runs on the main thread, so Looper.myLooper() delivers location
				// callbacks there, the same thread that writes the other superApp fields.
				mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
			} else {
				// Without GPS the same 1200 ms delay leads to loginCheck, and no location updates
				// are requested.
				DLog.d(DEBUG_TAG, "=====================================2");
				new Handler().postDelayed(new Runnable() {
					public void run() {
						DLog.d(DEBUG_TAG, "superApp.locationRequest3 : " + locationRequest);
						loginCheck();
					}
				}, (long)(1.2*1000));
			}

		} else {
			// Offline start shows a non-cancelable dialog whose only button closes the activity;
			// no server request is made.
			createDialog("네트워크연결오류", "WiFi, 3G(LTE) 설정후 사용가능 합니다!!");
		}
	}


	/**
	 * Returns true when an active network exists and is connected or connecting; a null active
	 * network, as with no connection, gives false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/**
	 * Single receiver for every server reply; msg.what picks the step and msg.obj's text is the
	 * JSON body, read with Util.jsonParser under "Result". Any code not listed ends in a Toast and
	 * finish.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			DLog.d(DEBUG_TAG, "handler : " + msg);

			// Reply to versionCheck; "01" means the check may proceed, anything else closes the
			// activity.
			if(msg.what == 100){
				String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
				if("01".equals(isSuccess)){
					// app_version must be an integer string; Integer.parseInt throws otherwise.
					int app_version = Integer.parseInt(Util.jsonParser(msg.obj.toString(), "Result", "app_version"));
					DLog.d(DEBUG_TAG, "#######app_version : " + app_version);
					String use_yn = Util.jsonParser(msg.obj.toString(), "Result", "use_yn");
					// Only use_yn "Y" enforces the version: with installed 12 and server 13 the
					// update prompt shows, with 13 and 13 the permission step runs. Any other
					// use_yn skips the comparison.
					if("Y".equals(use_yn)){
						if(versionCode >= app_version)
							permissionCheck();
						else if (versionCode < app_version) {
							// Read on this path only, before createMessage, since its yes button
							// opens this address.
							app_url = Util.jsonParser(msg.obj.toString(), "Result", "app_url");
							DLog.d(DEBUG_TAG, "app_url : " + app_url);
							createMessage("업데이트 알림", "최신 버전으로 업데이트하세요!!");
						}else{
							Toast.makeText(mContext, "버전 데이타 오류!!", Toast.LENGTH_SHORT).show();
							((Activity)mContext).finish();
						}
					}else {
						permissionCheck();
					}
				}else{
					Toast.makeText(mContext, "서버연결에러", Toast.LENGTH_SHORT).show();
					((Activity)mContext).finish();
				}

			}else if(msg.what == 200){
				String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
				DLog.d(DEBUG_TAG, "isSuccess : " + isSuccess);
				// "00" sends the user to JoinActivity with a phone-number extra and closes this
				// screen.
				if ("00".equals(isSuccess)) {
					Intent it = new Intent(mContext, JoinActivity.class);
					it.putExtra("user_phone_txt","01000000000");
					mContext.startActivity(it);
					overridePendingTransition (R.anim.fade,R.anim.hold);
					((Activity)mContext).finish();

				} else {
					// Otherwise use_yn decides: "N" withdrawn, "X" or "A" blocked, "Y" active; any
					// other value does nothing and leaves this screen open.
					String use_yn = Util.jsonParser(msg.obj.toString(), "Result", "use_yn");
					if ("N".equals(use_yn)) {
						String out_diff = Util.jsonParser(msg.obj.toString(), "Result", "out_diff");
						DLog.d(DEBUG_TAG, "#######out_diff : " + out_diff);
						// out_diff must parse as an int; for "10" the dialog reports 15 - 10 = 5
						// days to wait, while "15" or more offers rejoining instead.
						if (Integer.parseInt(out_diff) < 15) {
							createJoinOut("재 가입 신청", (15 - Integer.parseInt(out_diff))+"일 후에 재 가입 가능합니다?.");

						} else {
							createJoin("재 가입 신청", "탈퇴 회원입니다.\n재 가입을 하시겠습니까?.");
						}
					}

					else if ("X".equals(use_yn)) {
						// "X" and "A" are handled identically: the block flag is set and the
						// activity closes.
						superApp.isBlock = true;
						Toast.makeText(mContext, "관리자에 의해 차단되었습니다", Toast.LENGTH_SHORT).show();
						((Activity) mContext).finish();
					} else if ("A".equals(use_yn)) {
						superApp.isBlock = true;
						Toast.makeText(mContext, "관리자에 의해 차단되었습니다", Toast.LENGTH_SHORT).show();
						((Activity) mContext).finish();
					} else if ("Y".equals(use_yn)) {
						superApp.isBlock = false;
						superApp.myUserName = Util.jsonParser(msg.obj.toString(), "Result", "user_name");
						superApp.myUserSex = Util.jsonParser(msg.obj.toString(), "Result", "user_sex");
						superApp.myUserAge = Util.jsonParser(msg.obj.toString(), "Result", "user_age");

						superApp.myPushYn = Util.jsonParser(msg.obj.toString(), "Result", "noti_yn");
						superApp.myConnectPush = Util.jsonParser(msg.obj.toString(), "Result", "connect_push");
						superApp.myInappCount = Util.jsonParser(msg.obj.toString(), "Result", "inapp_cnt");
						// filter_str is appended to whatever FILTER already holds rather than
						// replacing it.
						superApp.FILTER = superApp.FILTER+Util.jsonParser(msg.obj.toString(), "Result", "filter_str");
						superApp.MY_SMS_AUTH = Util.jsonParser(msg.obj.toString(), "Result", "sms_auth");

						DLog.d(DEBUG_TAG, "superApp.myConnectPush : " + superApp.myConnectPush);
						// Push request is fired only when connect_push is "Y"; its reply is only
						// logged and does not hold back getSetupPoint.
						if("Y".equals(superApp.myConnectPush))
							pushMessage();

						// Saved so these values are available from preferences without another
						// request.
						Preference defult = PowerPreference.getDefaultFile();
						defult.putString("myPushYn", superApp.myPushYn);
						defult.putString("myUserSex", superApp.myUserSex);
						defult.putString("myConnectPush", superApp.myConnectPush);
						defult.putString("myInappCount", superApp.myInappCount);

						// Last request of the chain; its 500 reply opens HomeActivity.
						getSetupPoint();
					}
				}

			}else if(msg.what == 300){
				String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
				DLog.d(DEBUG_TAG, "isSuccess : " + isSuccess);

				versionCode = Integer.parseInt(Util.getVersionCode(mContext));
				versionCheck();

				DisplayMetrics displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

			}else if(msg.what == 400){
				String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
				if("01".equals(isSuccess)){
					login();
				}else{
					Toast.makeText(mContext, "서버에러", Toast.LENGTH_SHORT).show();
					((Activity)mContext).finish();
				}

			}else if(msg.what == 500){
				// Parsed with json-simple directly, so every key read below must be present:
				// calling toString on the null from a missing key throws NullPointerException.
				JSONObject jsonParse = (JSONObject) JSONValue.parse(msg.obj.toString());
				JSONObject jsonResult = (JSONObject) jsonParse.get("Result");
				String isSuccess = jsonResult.get("isSuccess").toString();
				DLog.d(DEBUG_TAG, "=======isSuccess : " + isSuccess);

				if ("01".equals(isSuccess)) {
					String user_point = jsonResult.get("user_point").toString();
					String user_bbs_point = jsonResult.get("user_bbs_point").toString();

					String talk_day_point = jsonResult.get("talk_day_point").toString();
					String day_login_point = jsonResult.get("day_login_point").toString();
					String day_limit_point = jsonResult.get("day_limit_point").toString();
					String talk_msg_out_point = jsonResult.get("talk_msg_out_point").toString();
					String cam_msg_out_point = jsonResult.get("cam_msg_out_point").toString();
					String cam_out_user_point = jsonResult.get("cam_out_user_point").toString();
					String cam_out_start_point = jsonResult.get("cam_out_start_point").toString();
					String cam_in_user_point = jsonResult.get("cam_in_user_point").toString();

					String phone_msg_out_point = jsonResult.get("phone_msg_out_point").toString();
					String phone_out_start_point = jsonResult.get("phone_out_start_point").toString();
					String phone_out_user_point = jsonResult.get("phone_out_user_point").toString();
					String phone_in_user_point = jsonResult.get("phone_in_user_point").toString();

					String photo_seq = jsonResult.get("photo_seq").toString();
					String user_sex = jsonResult.get("user_sex").toString();
					String sms_auth = jsonResult.get("sms_auth").toString();
					String userImage = jsonResult.get("user_image").toString();

					String user_memo = jsonResult.get("user_memo").toString();
					String talk_memo = jsonResult.get("talk_memo").toString();

					String cam_out_best = jsonResult.get("cam_out_best").toString();
					String cam_out_badge = jsonResult.get("cam_out_badge").toString();
					String group_20 = jsonResult.get("group_20").toString();
					String group_30 = jsonResult.get("group_30").toString();
					String group_50 = jsonResult.get("group_50").toString();
					String group_in = jsonResult.get("group_in").toString();

					superApp.myUserSex = user_sex;
					superApp.myUserPoint = user_point;
					superApp.myMemo = user_memo;
					superApp.myTalkMemo = talk_memo;

					DLog.d(DEBUG_TAG, "=======userImage : " + userImage);

					// The stored sex is only filled here when the saved value is empty after
					// trimming; an existing value is kept.
					if ("".equals(Util.trim(PowerPreference.getDefaultFile().getString("myUserSex")))){
						Preference defult = PowerPreference.getDefaultFile();
						defult.putString("myUserSex", user_sex);
					}

					// MY_POINT and myUserPoint both receive the same user_point text.
					superApp.MY_POINT = user_point;
					superApp.myUserBbsPoint = user_bbs_point;

					superApp.OUT_POINT = talk_msg_out_point;
					superApp.OUT_VC_POINT = cam_msg_out_point;
					superApp.IN_CAM_STAR = cam_in_user_point;
					superApp.OUT_VC_START_POINT = cam_out_start_point;
					superApp.OUT_VC_LIVE_POINT = cam_out_user_point;

					superApp.TALK_DAY_POINT = talk_day_point;

					superApp.DAY_LOGIN_POINT = day_login_point;

					superApp.MY_PHOTO_SEQ = photo_seq;
					superApp.MY_SMS_AUTH = sms_auth;

					superApp.CAM_OUT_BEST = cam_out_best;
					superApp.CAM_OUT_BADGE = cam_out_badge;

					superApp.OUT_PHONE_POINT = phone_msg_out_point;
					superApp.OUT_PHONE_START_POINT = phone_out_start_point;
					superApp.OUT_PHONE_LIVE_POINT = phone_out_user_point;
					superApp.IN_PHONE_STAR = phone_in_user_point;

					superApp.GROUP_20 = group_20;
					superApp.GROUP_30 = group_30;
					superApp.GROUP_50 = group_50;
					superApp.GROUP_IN = group_in;

					// Success ends startup: HomeActivity opens with a fade and this activity
					// closes.
					Intent it = new Intent(mContext, HomeActivity.class);
					mContext.startActivity(it);
					overridePendingTransition (R.anim.fade, R.anim.hold);
					((Activity) mContext).finish();
				}else{
					Toast.makeText(mContext, "서버연결에러", Toast.LENGTH_SHORT).show();
					((Activity)mContext).finish();
				}
			}else{
				Toast.makeText(mContext, "서버연결에러", Toast.LENGTH_SHORT).show();
				((Activity)mContext).finish();
			}

		}
	};

	/**
	 * Sends market_type "G" and app_type "OF"; the reply comes back under code 100.
	 */
	public void versionCheck(){

		try{
			JSONObject jsonObject = new JSONObject();
			JSONObject clientPara = new JSONObject();
			String url = "https://talk-service.example/"+"api/talk/versionCheck.json";

			clientPara.put("market_type", "G");
			clientPara.put("app_type", "OF");

			jsonObject.put("clientPara", clientPara);

			new NaoJson(handler,url, this, false, 100).execute(jsonObject);
		}catch(Exception e){
		}
	}

	/**
	 * First server call of the chain, sent before any version is known; its reply comes back under
	 * code 300, so it only advances to versionCheck.
	 */
	public void loginCheck(){
		try{
			JSONObject jsonObject = new JSONObject();
			JSONObject clientPara = new JSONObject();
			String url = "https://talk-service.example/"+"api/talk/getUser.json";

			clientPara.put("user_id", superApp.myUserId);
			clientPara.put("user_mail", "");
			clientPara.put("version_code", ""+versionCode);
			clientPara.put("app_type", "OF");

			jsonObject.put("clientPara", clientPara);
			new NaoJson(handler, url, this, false, 300).execute(jsonObject);
		}catch(Exception e){

		}
	}

	/**
	 * Same getUser request body as loginCheck, but code 200 makes the handler treat the reply as
	 * account state. It runs after permissions are granted and after a rejoin.
	 */
	public void login(){
		try{
			JSONObject jsonObject = new JSONObject();
			JSONObject clientPara = new JSONObject();
			String url = "https://talk-service.example/"+"api/talk/getUser.json";

			clientPara.put("user_id", superApp.myUserId);
			clientPara.put("user_mail", "");
			clientPara.put("version_code", ""+versionCode);
			clientPara.put("app_type", "OF");

			jsonObject.put("clientPara", clientPara);
			new NaoJson(handler, url, this, false, 200).execute(jsonObject);

		}catch(Exception e){

		}
	}

	/**
	 * Asks the server whether the user is blocked. On "01" it opens BlockActivity with the end
	 * date and memo and sets isBlock; otherwise it clears isBlock and calls login. A network
	 * failure is only logged.
	 */
	private void checkUserBlock(){
		Retrofit retrofit = new Retrofit.Builder().baseUrl("https://talk-service.example/").addConverterFactory(ScalarsConverterFactory.create()) // 문자열 형태로 변환시켜줍니다.  반드시 GsonConverterFactory의 위에 있어야한다.
				.addConverterFactory(GsonConverterFactory.create()).build();

		NaoService retrofitExService = retrofit.create(NaoService.class);

		JSONObject clientPara = new JSONObject();
		clientPara.put("user_id", superApp.myUserId);

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("clientPara", clientPara);

		retrofitExService.checkUserBlock(jsonObject.toString())
				.enqueue(new retrofit2.Callback<JsonObject>() {
					@Override
					public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
						if (response.isSuccessful()) {
							JsonObject body = response.body();

							if (body != null) {
								DLog.d(DEBUG_TAG, "======================================");

								// The Gson JsonObject is turned back into JSON text by
								// String.valueOf and reparsed with json-simple so the same key
								// reads apply.
								JSONObject jsonParse = (JSONObject) JSONValue.parse(String.valueOf(body));
								JSONObject jsonResult = (JSONObject) jsonParse.get("Result");

								String isSuccess = jsonResult.get("isSuccess").toString();
								if ("01".equals(isSuccess)) {
									String block_memo = jsonResult.get("block_memo").toString();
									String end_date = jsonResult.get("end_date").toString();

									Intent it = new Intent(MainActivity.this.mContext, BlockActivity.class);
									it.putExtra("message", "차단이 끝나는 날자는 " + end_date + " 입니다.\n\n" + block_memo);
									MainActivity.this.mContext.startActivity(it);
									superApp.isBlock = true;

								} else {
									superApp.isBlock = false;
									login();
								}
							}
						}
					}

					@Override
					public void onFailure(Call<JsonObject> call, Throwable t) {
						// 응답 실패시 실행할 이벤트 작성
						DLog.d(DEBUG_TAG, "@@@@@@onFailure");
					}
				});
	}

	/**
	 * One-button alert that closes the activity; being non-cancelable, the back key cannot dismiss
	 * it without closing.
	 */
	private void createDialog(String title, String text) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(title);
		ad.setMessage(text);
		ad.setPositiveButton( "확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();			
			}
		} );
		ad.setCancelable( false );
		ad.create();
		ad.show();
	}

	/**
	 * Both buttons close the activity; yes also opens app_url with ACTION_VIEW. finish only marks
	 * the activity for closing, so startActivity in the same click still runs.
	 */
	private void createMessage(String title, String text) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(title);
		ad.setMessage(text);
		ad.setPositiveButton( "예", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				finish();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(app_url));
					startActivity(intent);
			}
		} );

		ad.setNegativeButton( "아니오", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				finish();
			}
		} );

		ad.setCancelable( false );
		ad.create();
		ad.show();
	}

	/**
	 * Rejoin offer: yes calls deleteUser, whose 400 reply leads back to login; no closes the
	 * activity.
	 */
	private void createJoin(String title, String text) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(title);
		ad.setMessage(text);
		ad.setPositiveButton( "예", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				deleteUser();
			}
		} );

		ad.setNegativeButton( "아니오", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				finish();
			}
		} );

		ad.setCancelable( false );
		ad.create();
		ad.show();			
	}

	/**
	 * Single-button notice for withdrawn users still inside the 15-day wait; it only closes the
	 * activity.
	 */
	private void createJoinOut(String title, String text) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(title);
		ad.setMessage(text);
		ad.setPositiveButton( "예", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				finish();
			}
		} );

		ad.setCancelable( false );
		ad.create();
		ad.show();
	}

	/**
	 * Sent through Nao with a form map rather than JSON; the reply arrives under code 400.
	 */
	public void deleteUser() {
		String url = "https://talk-service.example/"+"api/talk/outUserSave.do";
		HashMap userMap = new HashMap();
		userMap.put("user_id", superApp.myUserId);
		new Nao(handler, url, this, 400).execute(userMap);
	}

	/**
	 * Requests the home point settings; the reply comes under code 500 and finishes startup.
	 */
	public void getSetupPoint(){
		JSONObject jsonObject = new JSONObject();
		JSONObject clientPara = new JSONObject();
		String url = "https://talk-service.example/"+"api/talk/getHomePoint.json";

		clientPara.put("user_id", superApp.myUserId);

		jsonObject.put("clientPara", clientPara);

		new NaoJson(handler,url, this, false, 500).execute(jsonObject);
	}

	/**
	 * On API 33 and above it requests POST_NOTIFICATIONS; on every lower level, across both inner
	 * branches, it requests READ_EXTERNAL_STORAGE. Granting calls login; denying shows the denied
	 * list and closes the activity.
	 */
	private void checkPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			String[] permissions = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				DLog.d(DEBUG_TAG,"======================================1");

				//Android 13대응
				permissions =
						new String[]{
								Manifest.permission.POST_NOTIFICATIONS
						};

			}  else{
				DLog.d(DEBUG_TAG,"======================================2");

				permissions =
						new String[]{
								Manifest.permission.READ_EXTERNAL_STORAGE
						};

			}

			TedPermission.create().setPermissionListener(new PermissionListener() {
				@Override
				public void onPermissionGranted() {
					login();
				}

				@Override
				public void onPermissionDenied(List<String> deniedPermissions) {
					Toast.makeText(MainActivity.this.mContext, "권한을 거부 하였습니다.\n"+ deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
					finish();
				}
			}).setDeniedMessage("권한을 허용해 주셔야\n사용 가능합니다.")
					.setPermissions(permissions).check();

		}else {
			String[] permissions = null;

			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				DLog.d(DEBUG_TAG,"======================================3");
				permissions =
						new String[]{
								Manifest.permission.READ_EXTERNAL_STORAGE
						};

			}else{
				DLog.d(DEBUG_TAG,"======================================4");
				permissions =
						new String[]{
								Manifest.permission.READ_EXTERNAL_STORAGE
						};

			}

			TedPermission.create().setPermissionListener(new PermissionListener() {
				@Override
				public void onPermissionGranted() {
					login();
				}

				@Override
				public void onPermissionDenied(List<String> deniedPermissions) {
					Toast.makeText(MainActivity.this.mContext, "권한을 거부 하였습니다.\n"+ deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
					finish();
				}
			}).setDeniedMessage("권한을 허용해 주셔야\n사용 가능합니다.")
					.setPermissions(permissions).check();
		}
	}


	/**
	 * Called from the handler; runOnUiThread runs the check at once when already on the UI thread
	 * and posts it otherwise.
	 */
	private void permissionCheck() {
		runOnUiThread(new Runnable() {
			public void run() {

				checkPermission();

			}
		});
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onDestroy() {
		DLog.d(DEBUG_TAG,"#### onDestroy");
		if (locationCallback != null) mFusedLocationClient.removeLocationUpdates(locationCallback);
		super.onDestroy();
	}

	/**
	 * Sends user_id and app_type "OF"; the result, success or failure, is only logged and nothing
	 * else depends on it.
	 */
	private void pushMessage(){
		Retrofit retrofit = new Retrofit.Builder().baseUrl("https://talk-service.example/").addConverterFactory(ScalarsConverterFactory.create()) // 문자열 형태로 변환시켜줍니다.  반드시 GsonConverterFactory의 위에 있어야한다.
				.addConverterFactory(GsonConverterFactory.create()).build();

		NaoService retrofitExService = retrofit.create(NaoService.class);

		JSONObject clientPara = new JSONObject();
		clientPara.put("user_id", superApp.myUserId);
		clientPara.put("app_type", "OF");

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("clientPara", clientPara);

		retrofitExService.pushMessage(jsonObject.toString())
				.enqueue(new retrofit2.Callback<JsonObject>() {
					@Override
					public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
						if (response.isSuccessful()) {
							JsonObject body = response.body();

							if (body != null) {

								JSONObject jsonParse = (JSONObject) JSONValue.parse(String.valueOf(body));
								JSONObject jsonResult = (JSONObject) jsonParse.get("Result");
								String isSuccess = jsonResult.get("isSuccess").toString();

								if ("01".equals(isSuccess)) {
									DLog.d(DEBUG_TAG, "완료");

								} else {
									DLog.d(DEBUG_TAG, "오류");
								}
							}
						}
					}

					@Override
					public void onFailure(Call<JsonObject> call, Throwable t) {
						// 응답 실패시 실행할 이벤트 작성
						DLog.d(DEBUG_TAG, "@@@@@@onFailure");
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		DLog.d(DEBUG_TAG,"########## MainActivity onActivityResult() : " + requestCode+" / "+resultCode);
		if (requestCode == 5959 && resultCode== RESULT_OK) {
			versionCode = Integer.parseInt(Util.getVersionCode(mContext));
			versionCheck();

			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		}else if (requestCode == 5959 && resultCode==RESULT_CANCELED) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
