/*
 * Fills a ListView of group chat messages using two row layouts: type 0 for messages from other
 * members and type 1 for the user's own messages, chosen per item by getType. getView inflates a
 * row only when no recycled view is given. It caches the row's child views in a ViewHolder stored
 * as the view's tag, then binds the message. For other members' rows, the sender's name, sex and
 * picture come from the member_list passed in the constructor's map, found through getUserInfo.
 * Memos containing the marker [FILE] are shown as rounded images that open ChatPhotoViewActivity
 * on tap; for other members this happens only when the extension is JPG, JPEG or PNG.
 */
package com.weldeno.talk.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapLabel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.view.ChatPhotoViewActivity;
import com.weldeno.talk.view.GroupChatActivity;
import com.weldeno.talk.view.MessageSendActivity;
import com.weldeno.talk.vo.GroupChatMsgVo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the same list it hands to the ArrayAdapter superclass in items, so getItemViewType and
 * getView read the data the superclass counts.
 */
public class GroupChatAdapter extends ArrayAdapter {

	private static final String DEBUG_TAG = "##GroupChatAdapter";

	private Context mContext = null;
	private GroupChatActivity mActivity = null;
	private Handler mHandler;

	private ProgressDialog dialog = null;
	private LayoutInflater layoutinflater = null;
	/**
	 * Each entry is a map keyed by user id, whose value is that user's info map holding user_name,
	 * user_sex and user_img.
	 */
	private ArrayList<HashMap> member_list = null;
	private ArrayList<HashMap> member_info_list = null;
	private String talk_code;
	private SuperApplication superApp;

	private ArrayList<GroupChatMsgVo> items;				// 채팅내용

	/**
	 * Reassigned on every getView call, either to a new holder or to the one tagged on the
	 * recycled row, so it only carries state within a single call.
	 */
	private ViewHolder viewHolder = null;

	/**
	 * Center-crop followed by corner rounding with radius 60, applied to chat images in both row
	 * types.
	 */
	private MultiTransformation multiOption;


	public GroupChatAdapter(Context context, GroupChatActivity activity, Handler handler,
							int textViewResourceId, ArrayList items, HashMap adapterMap) {
		super(context, textViewResourceId, items);

		mContext = context;
		mActivity = activity;
		superApp = (SuperApplication) mContext.getApplicationContext();
		mHandler = handler;
		this.items = items;

		layoutinflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.talk_code = (String)adapterMap.get("talk_code");
		// adapterMap must hold member_list as an ArrayList of maps, because getUserInfo iterates
		// it on every other-member row.
		this.member_list = (ArrayList<HashMap>)adapterMap.get("member_list");
		this.multiOption = new MultiTransformation<>(new CenterCrop(), new RoundedCorners(60));
	}


	/**
	 * Scans member_list in order and returns the value stored under search_user_id in the first
	 * entry that has one, or null if no entry has it. With entries {a: infoA} and {b: infoB},
	 * searching b skips the first entry and returns infoB.
	 */
	public HashMap getUserInfo(String search_user_id) {
		HashMap rtnMap = null;

		for(HashMap vo : member_list) {
			if (vo.get(search_user_id) != null) {
				rtnMap = (HashMap)vo.get(search_user_id);
				break;
			}
		}

		return rtnMap;
	}


	/**
	 * Only the fields of the row type that created a holder are filled: the *_you fields for type
	 * 0 and the *_my fields for type 1. The rest stay null.
	 */
	private static class ViewHolder {
		public TextView msg_you = null;
		public TextView time_you = null;
		public ImageView img_you = null;
		public TextView name_you = null;
		public TextView image_chat_you_txt = null;
		public ImageView msg_img_you = null;

		public TextView msg_my = null;
		public ImageView msg_img_my = null;
		public TextView time_my = null;

		public BootstrapLabel txt_chat_top_day_you = null;
		public LinearLayout txt_chat_top_day_view_you = null;

		public BootstrapLabel txt_chat_top_day_my = null;
		public LinearLayout txt_chat_top_day_view_my = null;

		public FrameLayout message_you = null;
	}


	/**
	 * 메시지의 뷰 타입 리턴 (0: 상대방, 1: 본인)
	 */
	@Override
	public int getItemViewType(int position) {

		// getType must return only 0 or 1, since getViewTypeCount reports two types and getView
		// switches on exactly these values.
		return items.get(position).getType();
	}


	/**
	 * row chat의 갯수 리턴
	 */
	@Override
	public int getViewTypeCount() {
		// Matches the number of values getItemViewType can return, so the ListView keeps a
		// separate recycle pool per type and a type-1 item is never handed a type-0 row.
		return 2;
	}


	/**
	 * 뷰생성및 변경
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;

		int type = getItemViewType(position);

		// A recycled convertView has the same view type as this position, so the holder in its tag
		// has the fields this type needs.
		if (convertView == null) {
			viewHolder = new ViewHolder();

			switch (type) {
				case 0:
					v = layoutinflater.inflate(R.layout.group_chat_row1, null);
					viewHolder.msg_you = (TextView) v.findViewById(R.id.txt_chat_msg_you);
					viewHolder.time_you = (TextView) v.findViewById(R.id.text_time_you);
					viewHolder.name_you = (TextView) v.findViewById(R.id.chat_name_you);
					viewHolder.image_chat_you_txt = (TextView) v.findViewById(R.id.image_chat_you_txt);
					viewHolder.img_you = (ImageView) v.findViewById(R.id.image_chat_you);
					viewHolder.msg_img_you = (ImageView) v.findViewById(R.id.txt_chat_img_you);
					viewHolder.txt_chat_top_day_you = (BootstrapLabel) v.findViewById(R.id.txt_chat_top_day_you);
					viewHolder.txt_chat_top_day_view_you = (LinearLayout) v.findViewById(R.id.txt_chat_top_day_view_you);
					viewHolder.message_you = (FrameLayout) v.findViewById(R.id.message_you);
					break;

				case 1:
					v = layoutinflater.inflate(R.layout.group_chat_row2, null);
					viewHolder.msg_my = (TextView) v.findViewById(R.id.txt_chat_msg_my);
					viewHolder.msg_img_my = (ImageView) v.findViewById(R.id.txt_chat_img_my);
					viewHolder.time_my = (TextView) v.findViewById(R.id.text_time_my);
					viewHolder.txt_chat_top_day_my = (BootstrapLabel) v.findViewById(R.id.txt_chat_top_day_my);
					viewHolder.txt_chat_top_day_view_my = (LinearLayout) v.findViewById(R.id.txt_chat_top_day_view_my);
					break;
			}

			// Tagging the holder lets later binds of this recycled row skip the findViewById
			// lookups.
			v.setTag(viewHolder);

		} else {
			v = convertView;
			viewHolder = (ViewHolder) v.getTag();
		}

		final GroupChatMsgVo msgVo = items.get(position);

		if (msgVo != null) {

			switch (type) {
				// 상대방일때
				case 0:
					String chatMsg = Util.trim(msgVo.getMemo());
					String chatDay = Util.trim(msgVo.getReg_date());
					// reg_date is split on a space, and the second piece is taken as the time
					// shown beside the bubble.
					String chatTimeArray[] = Util.split(msgVo.getReg_date(), " ");
					String chatTime = chatTimeArray[1];
					final String chatUserId = Util.trim(msgVo.getUser_id());
					DLog.d(DEBUG_TAG, "########## chatUserId : " + chatUserId);
					HashMap user = getUserInfo(chatUserId);
					DLog.d(DEBUG_TAG, "########## user : " + user);
					// These defaults are used when the sender's id is not found in member_list.
					String chatUserName = "관리자";
					String chatUserSex = "남";
					String chatUserImage = "";
					if (user != null) {
						chatUserName = Util.trim(user.get("user_name"));
						chatUserSex = Util.trim(user.get("user_sex"));
						chatUserImage = Util.trim(user.get("user_img"));
					}

					viewHolder.time_you.setText(chatTime);
					viewHolder.name_you.setText(chatUserName);

					RequestOptions requestOptions = new RequestOptions();

					// Only items whose top_day is Y show the day header. The header shows the
					// first ten characters of reg_date, read as yyyy-MM-dd, followed by
					// Util.getDateDay's text in parentheses. Other items hide it so a recycled row
					// does not keep an earlier header.
					if ("Y".equals(msgVo.getTop_day())) {
						viewHolder.txt_chat_top_day_view_you.setVisibility(View.VISIBLE);
						viewHolder.txt_chat_top_day_you.setText(chatDay.substring(0, 10) + " (" + Util.getDateDay(chatDay.substring(0, 10), "yyyy-MM-dd") + ")");
					} else {
						viewHolder.txt_chat_top_day_view_you.setVisibility(View.GONE);
					}

					// 성별
					if ("남".equals(chatUserSex)) {
						viewHolder.image_chat_you_txt.setText("남");

						if ("".equals(chatUserImage)) {
							Glide.with(mContext)
									.load("")
									.into(viewHolder.img_you);

						} else {
							// The thumbnail path is built from the sender's id plus the stored
							// file name with a crop_ prefix; circleCrop makes the avatar round.
							String user_img_url = "https://talk-server.example/upload/talk/" + chatUserId + "/thum/crop_" + chatUserImage;
							Glide.with(mContext)
									.load(user_img_url)
									.apply(requestOptions.fitCenter().circleCrop())
									.into(viewHolder.img_you);
						}

					} else if ("여".equals(chatUserSex)) {
						viewHolder.image_chat_you_txt.setText("여");

						if ("".equals(chatUserImage)) {
							Glide.with(mContext)
									.load("")
									.into(viewHolder.img_you);

						} else {
							String user_img_url = "https://talk-server.example/upload/talk/" + chatUserId + "/thum/crop_" + chatUserImage;
							Glide.with(mContext)
									.load(user_img_url)
									.apply(requestOptions.fitCenter().circleCrop())
									.into(viewHolder.img_you);
						}
					}

					DLog.d(DEBUG_TAG, "########## chatMsg11 : " + chatMsg);

					// Every occurrence of the marker is removed, and the remaining text is used
					// both as the image load address and as the fileName extra for the viewer.
					if (chatMsg.indexOf("[FILE]") >= 0) {
						String fileMsg = chatMsg.replace("[FILE]", "");
						DLog.d(DEBUG_TAG, "########## fileMsg11 : " + fileMsg);
						String ext = Util.getExtension(fileMsg).toUpperCase();
						// Only these three extensions, compared in upper case, show as an image.
						// Any other file memo is shown as text without the marker.
						if ("JPG".equals(ext) || "JPEG".equals(ext) || "PNG".equals(ext)) {

							// Each branch sets both views, because a recycled row may still carry
							// the opposite visibility from an earlier item.
							viewHolder.msg_you.setVisibility(View.GONE);
							viewHolder.msg_img_you.setVisibility(View.VISIBLE);

							Glide.with(mContext)
									.load(fileMsg)
									.apply(RequestOptions.bitmapTransform(multiOption))
									.into(viewHolder.msg_img_you);

							// The listener is replaced on every bind, so a recycled row opens the
							// current item's file.
							viewHolder.msg_img_you.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent i = new Intent(mContext, ChatPhotoViewActivity.class);
									i.putExtra("fileName", fileMsg);
									mContext.startActivity(i);
								}
							});
						} else {
							viewHolder.msg_you.setVisibility(View.VISIBLE);
							viewHolder.msg_img_you.setVisibility(View.GONE);
							viewHolder.msg_you.setText(fileMsg);
						}

					} else {
						DLog.d(DEBUG_TAG, "########## chatMsg22 : " + chatMsg);
						viewHolder.msg_you.setVisibility(View.VISIBLE);
						viewHolder.msg_img_you.setVisibility(View.GONE);

						viewHolder.msg_you.setText(chatMsg);
					}

					// The name is copied into an effectively final local so the anonymous listener
					// can capture it.
					String finalChatUserName = chatUserName;
					viewHolder.message_you.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping a message from the user's own id only shows a toast.
							// Otherwise it opens MessageSendActivity addressed to the sender, with
							// user_bbs_point set to 0.
							if(superApp.myUserId.equals(chatUserId)) {
								Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();

							} else {
								Intent it = new Intent(mContext, MessageSendActivity.class);
								it.putExtra("to_user_id", chatUserId);
								it.putExtra("to_user_name", finalChatUserName);
								it.putExtra("user_bbs_point", "0");
								mContext.startActivity(it);
							}
						}
					});
					break;

				// 본인일때
				case 1:
					viewHolder.msg_img_my.setVisibility(View.GONE);

					String chatMsg2 = Util.trim(msgVo.getMemo());

					String chatDay2 = Util.trim(msgVo.getReg_date());
					String chatTimeArray2[] = Util.split(msgVo.getReg_date(), " ");
					// As in the other-member row, reg_date is expected as a day and a time
					// separated by a space.
					String chatTime2 = chatTimeArray2[1];

					viewHolder.time_my.setText(chatTime2);

					if ("Y".equals(msgVo.getTop_day())) {
						viewHolder.txt_chat_top_day_view_my.setVisibility(View.VISIBLE);
						viewHolder.txt_chat_top_day_my.setText(chatDay2.substring(0, 10) + " (" + Util.getDateDay(chatDay2.substring(0, 10), "yyyy-MM-dd") + ")");
					} else {
						viewHolder.txt_chat_top_day_view_my.setVisibility(View.GONE);
					}

					// Unlike the other-member row, the own row treats any [FILE] memo as an image
					// without checking the extension.
					if (chatMsg2.indexOf("[FILE]") >= 0) {
						String fileMsg = chatMsg2.replace("[FILE]", "");
						viewHolder.msg_my.setVisibility(View.GONE);
						viewHolder.msg_img_my.setVisibility(View.VISIBLE);

						Glide.with(mContext)
								.load(fileMsg)
								.apply(RequestOptions.bitmapTransform(multiOption))
								.into(viewHolder.msg_img_my);

						viewHolder.msg_img_my.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(mContext, ChatPhotoViewActivity.class);
								i.putExtra("fileName", fileMsg);
								mContext.startActivity(i);
							}
						});

					} else {
						viewHolder.msg_my.setVisibility(View.VISIBLE);
						viewHolder.msg_img_my.setVisibility(View.GONE);

						viewHolder.msg_my.setText(chatMsg2);
					}
					break;
			}
		}

		// Returns the same row view whether it was inflated here or recycled.
		return v;
	}

}
