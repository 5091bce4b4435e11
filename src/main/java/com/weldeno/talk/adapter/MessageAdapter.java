/*
 * Binds a RecyclerView list of conversations, one row per map in dataList. Each row shows the
 * other party's picture, last memo, name, sex, age, distance, elapsed time and an unread-count
 * badge. onCreateViewHolder inflates message_list_item, and the ViewHolder caches its views and
 * attaches a BadgeView. onBindViewHolder turns the map's values into strings and fills the row. A
 * tap opens ChatActivity for that conversation unless the row is the user's own id, and a long
 * press goes through createMessage, which deletes the conversation locally and then sends a delete
 * request through Nao with the shared handler.
 */
package com.weldeno.talk.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.nao.Nao;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.view.ChatActivity;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {
	private static final String DEBUG_TAG = "##MessageAdapter";

	private Context mContext;
	private Handler handler = null;
	/**
	 * Rows are read by position straight from the caller's list, so later changes appear once the
	 * adapter is notified.
	 */
	private ArrayList<HashMap> dataList;
	private SuperApplication superApp;


	public MessageAdapter(Context context, Handler handler, ArrayList<HashMap> list) {
		this.mContext = context;
		this.superApp = (SuperApplication)mContext.getApplicationContext();
		this.handler = handler;
		this.dataList = list;

		DLog.d(DEBUG_TAG, "## MessageAdapter dataList : " + list.size());
	}


	public class ViewHolder extends RecyclerView.ViewHolder  {
		public TextView msg_tv_title;
		public TextView msg_tv_name;
		public ImageView msgImageView;	// 상대방 초상화
		public TextView msg_tv_time;

		RelativeLayout btn_badge_group;
		BadgeView badge;

		LinearLayout ll_message_view;


		public ViewHolder(View v) {
			super(v);

			msg_tv_title = (TextView) v.findViewById(R.id.msg_tv_title);
			msg_tv_name = (TextView) v.findViewById(R.id.msg_tv_name);
			msgImageView = (ImageView) v.findViewById(R.id.msgImageView);
			msg_tv_time = (TextView) v.findViewById(R.id.msg_tv_time);

			btn_badge_group = (RelativeLayout) v.findViewById(R.id.btn_badge_group);
			// One BadgeView is created per holder, targeting btn_badge_group; each bind restyles
			// it and then shows or hides it.
			badge = new BadgeView(mContext, btn_badge_group);

			ll_message_view = (LinearLayout) v.findViewById(R.id.message_ll_view);
		}
	}


	// 메시지 삭제시 생성되는 메시지박스
	private void createMessage(final String user_id, final String seq) {

		AlertDialog.Builder ad = new AlertDialog.Builder(mContext);

		ad.setTitle("대화삭제");
		ad.setMessage("선택한 모든 대화가 삭제 됩니다");

		ad.setPositiveButton("예", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();

				// DB Update 시작
				superApp.mDbManager.updateMsg(seq);
				// Following updateMsg, the message with this seq and the rows linking user_id and
				// the own id are deleted from the local database before the server request is
				// built.
				superApp.mDbManager.deleteMsg(seq);
				superApp.mDbManager.deleteMsgUser1(user_id, superApp.myUserId);
				superApp.mDbManager.deleteMsgUser2(user_id, superApp.myUserId);

				String url = "https://talk-server.example/" + "api/talk/messageDelete.do";

				HashMap msgMap = new HashMap();
				msgMap.put("seq", seq);
				msgMap.put("to_user_id", user_id);

				// The request map carries seq and to_user_id; Nao is constructed with handler, the
				// URL, the context, 200 and true, then executed.
				new Nao(handler, url, mContext, 200, true).execute(msgMap);
			}
		});

		ad.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		ad.create();
		// show() on the builder creates and displays the dialog.
		ad.show();
	}


	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.message_list_item, null);

		return new ViewHolder(v);

	}


	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		final HashMap msgItem = dataList.get(position);
		DLog.d(DEBUG_TAG, "## MessageAdapter msgItem : " + msgItem);

		// 메시지 목록나타내기화면 LAYOUT의 대화방뷰리스트화면의 초상화를 얻기 위하여 초상화의 이름을 구합니다
		String user_img = Util.trim(msgItem.get("user_img"));
		String talk_img = Util.trim(msgItem.get("talk_img"));
		String cam_img = Util.trim(msgItem.get("cam_img"));

		// Values are turned into strings by concatenation, so a missing key becomes the text null
		// instead of throwing.
		String title = "" + msgItem.get("memo");
		String user_name = "" + msgItem.get("user_name");
		final String user_id = "" + msgItem.get("user_id");
		final String user_sex = "" + msgItem.get("user_sex");
		String user_age = "" + msgItem.get("user_age");
		final String seq = "" + msgItem.get("seq");
		final String mode = "" + msgItem.get("mode");				// 대화 유형
		String msg_cnt = "" + msgItem.get("msg_cnt");
		final String point_user_id = "" + msgItem.get("point_user_id");
		final String user_days = "" + msgItem.get("days");
		final String user_times = "" + msgItem.get("times");
		String km = "" + msgItem.get("km");
		String lat = "" + msgItem.get("lat");
		// A lat of exactly 100.0 or a blank lat replaces the distance with ?.
		if("100.0".equals(lat)) {
			km = "?";

		} else if("".equals(Util.trim(lat))) {
			km = "?";
		}
		final String km_str = km;


		// Image precedence is talk_img, then cam_img, then user_img. If all are empty, file_name
		// stays empty and a default drawable chosen by sex is shown.
		if (!"".equals(talk_img)) {

		} else if ("".equals(talk_img) && !"".equals(cam_img)) {
			talk_img = cam_img;

		} else if ("".equals(talk_img) && !"".equals(user_img)) {
			talk_img = user_img;

		}

		final String file_name = talk_img;
		// When file_name is empty, this URL is built but not loaded, because the default drawable
		// branch below is taken.
		String user_img_url = "https://talk-server.example/upload/talk/" + user_id + "/thum/crop_" + file_name;
		DLog.d(DEBUG_TAG, "## talk_img : " + talk_img);

		String user_date = "";

		// days must parse as an integer, and times is split on colons into hours, minutes and
		// seconds. Examples: days 0 with 00:05:30 gives 05분 30초전, 00:00:09 gives 09초전, 02:15:00
		// gives 02시간 15분전, and days 3 gives 3일전.
		String times_arr[] = Util.split(user_times, ":");
		if (Integer.valueOf(user_days) <= 0) {
			if ("00".equals(times_arr[0]) && !("00".equals(times_arr[1]))) {
				user_date = times_arr[1] + "분 " + times_arr[2] + "초전";

			} else if ("00".equals(times_arr[0]) && "00".equals(times_arr[1])) {
				user_date = times_arr[2] + "초전";

			} else if (!("00".equals(times_arr[0]))) {
				user_date = times_arr[0] + "시간 " + times_arr[1] + "분전";
			}

		} else {
			if (Integer.valueOf(user_days) > 0) user_date = user_days + "일전";
		}

		// Corners are rounded with radius 20 here, and a new transformation is built on every
		// bind.
		MultiTransformation multiOption = new MultiTransformation<>(new CenterCrop(), new RoundedCorners(20));

		if ("".equals(file_name)) {
			if ("여".equals(user_sex)) {
				Glide.with(mContext)
						.load(R.drawable.woman)
						.apply(RequestOptions.bitmapTransform(multiOption))
						.into(holder.msgImageView);

			} else {
				Glide.with(mContext)
						.load(R.drawable.man)
						.apply(RequestOptions.bitmapTransform(multiOption))
						.into(holder.msgImageView);
			}

		} else {
			// Remote pictures skip both Glide's memory cache and disk cache, so each bind fetches
			// the image again.
			Glide.with(mContext)
					.load(user_img_url)
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.NONE)
					.apply(RequestOptions.bitmapTransform(multiOption))
					.into(holder.msgImageView);

		}

		// Removes the [CAM_TALK], [PHONE_TALK] and [@#$] markers from the memo before it is shown.
		String title_str = title.replace("[CAM_TALK]", "").replace("[PHONE_TALK]", "").replace("[@#$]", "");

		// The text is HTML-escaped before being wrapped in font markup, so characters such as < in
		// a memo display literally.
		holder.msg_tv_title.setText(Html.fromHtml("<font color='#F5F5F5'><b>" + TextUtils.htmlEncode(title_str) + "</b></font>"));

		holder.badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		holder.badge.setBadgeMargin(2, 2);
		holder.badge.setTextSize(13);

		// Only the badge colour depends on sex; the name line is built identically in both
		// branches.
		if ("여".equals(user_sex)) {

			holder.badge.setBadgeBackgroundColor(0xFF3DB7CC);

			holder.msg_tv_name.setText(Html.fromHtml("<font color='#F5F5F5'>" + TextUtils.htmlEncode(user_name) + ", " + TextUtils.htmlEncode(user_sex) + ", " + TextUtils.htmlEncode(user_age) + ", " + TextUtils.htmlEncode(km) + "Km</font>"));

		} else {

			holder.badge.setBadgeBackgroundColor(0xFFFF5A5A);

			holder.msg_tv_name.setText(Html.fromHtml("<font color='#F5F5F5'>" + TextUtils.htmlEncode(user_name) + ", " + TextUtils.htmlEncode(user_sex) + ", " + TextUtils.htmlEncode(user_age) + ", " + TextUtils.htmlEncode(km) + "Km</font>"));

		}

		// msg_cnt must parse as an integer. Zero or less hides the badge; otherwise the count is
		// shown, so 3 shows a badge reading 3.
		if (Integer.parseInt(msg_cnt) <= 0) {
			holder.badge.hide();
		} else {
			holder.badge.setText(msg_cnt);
			holder.badge.show();
		}

		holder.msg_tv_time.setText(user_date);

		// New listeners are installed on every bind, so a recycled row acts on the values captured
		// for the current item.
		holder.ll_message_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DLog.d(DEBUG_TAG, "## OnClick btn_msg_view");

				if (superApp.myUserId.equals(user_id)) {
					// 본인입니다
					Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
				} else {

					// The extras carry the conversation's seq and mode, the other user's id, name,
					// sex and age, the chosen picture file name, point_user_id and the displayed
					// distance. mContext must be an Activity, because the start uses
					// startActivityForResult with code 88000.
					Intent it = new Intent(mContext, ChatActivity.class);
					it.putExtra("seq", seq);
					it.putExtra("mode", mode);
					it.putExtra("to_user_id", user_id);
					it.putExtra("to_user_name", user_name);
					it.putExtra("to_user_sex", user_sex);
					it.putExtra("to_user_age", user_age);
					it.putExtra("fileName", file_name);
					it.putExtra("point_user_id", point_user_id);
					it.putExtra("km", km_str);
					((Activity) mContext).startActivityForResult(it, 88000);
				}
			}
		});

		holder.ll_message_view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {

				// 삭제메시지박스 띄우기
				createMessage(user_id, seq);
				// Returning true consumes the long press, so lifting the finger does not also
				// deliver the click listener above.
				return true;
			}
		});
	}


	@Override
	public int getItemCount() {

		// The count comes straight from dataList, matching the positions onBindViewHolder reads.
		return dataList.size();
	}
}
