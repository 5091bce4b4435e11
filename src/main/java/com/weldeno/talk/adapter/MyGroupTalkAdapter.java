/*
 * Lists the group chat rooms the user has joined, one row per map in dataList. Each bind reads the
 * room's map and loads the owner's cropped thumbnail through Glide. It then fills in the title,
 * contents, owner and member counts, and sets a badge from the local database's message count for
 * the room's talk_code. Tapping a row opens GroupChatActivity for that room and waits for a
 * result. createAlertOutRoom asks the user to confirm before it calls the fragment's outRoom.
 */
package com.weldeno.talk.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.fragment.MyGroupTalkFragment;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.view.GroupChatActivity;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.HashMap;

public class MyGroupTalkAdapter extends RecyclerView.Adapter<MyGroupTalkAdapter.ViewHolder> {
    private static final String DEBUG_TAG = "##MyGroupTalkAdapter";
    /**
     * Receives the outRoom call when the user confirms in the dialog built by createAlertOutRoom.
     */
    private MyGroupTalkFragment mFragment;
    private Context mContext;
    /**
     * Gives access to mDbManager, the local store that is queried for per-room message counts on
     * every bind.
     */
    private SuperApplication superApp;
    ArrayList<HashMap> dataList;

    public MyGroupTalkAdapter(Context context, MyGroupTalkFragment fragment, ArrayList<HashMap> dataList) {
        superApp = (SuperApplication)context.getApplicationContext();
        mContext = context;
        mFragment = fragment;
        this.dataList = dataList;

        DLog.d(DEBUG_TAG, "## MyTalkAdapter");
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        //속성을 정의한다.
        TextView in_my_image_view_yn;
        TextView in_my_title;
        TextView in_my_contents;
        ImageView in_my_image_view;
        TextView in_my_group_user_info;
        TextView in_my_group_user_cnt;
        LinearLayout in_my_talk_msg_ll;
        BadgeView badge;

        public ViewHolder(View v) {
            super(v);
            this.in_my_title = v.findViewById(R.id.in_my_title);
            this.in_my_contents = v.findViewById(R.id.in_my_contents);
            this.in_my_image_view_yn = v.findViewById(R.id.in_my_image_view_yn);
            this.in_my_image_view = v.findViewById(R.id.in_my_image_view);
            this.in_my_group_user_info = v.findViewById(R.id.in_my_group_user_info);
            this.in_my_group_user_cnt = v.findViewById(R.id.in_my_group_user_cnt);
            this.in_my_talk_msg_ll = v.findViewById(R.id.in_my_talk_msg_ll);
            // The badge is attached to the thumbnail view once per holder and is reused on every
            // later bind of that holder.
            this.badge = new BadgeView(mContext,this.in_my_image_view);
        }
    }
    @NonNull
    @Override
    public MyGroupTalkAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //뷰를 생성만 해준다
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.in_my_talk_list_item, null);
        return new MyGroupTalkAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyGroupTalkAdapter.ViewHolder holder, int position) {
        //itemView안에 정보를 넣어주는작업
        HashMap talkItem = dataList.get(position);
        // talk_code identifies the room; it is both the extra sent to the chat screen and the key
        // for the local message count.
        String talk_code = talkItem.get("talk_code") + "";
        String talk_user_cnt = talkItem.get("talk_user_cnt") + "";
        String talk_user_gender = talkItem.get("talk_user_gender") + "";
        String sub_admin_user_mame = Util.trim(talkItem.get("sub_admin_user_mame"));
        String user_img = Util.trim(talkItem.get("user_img"));
        String title = Util.trim(talkItem.get("title"));
        String contents = Util.trim(talkItem.get("contents"));
        String admin_user_mame = Util.trim(talkItem.get("admin_user_mame"));
        String admin_user_id = Util.trim(talkItem.get("admin_user_id"));
        // user_id picks the server upload folder that the thumbnail is loaded from.
        String user_id = talkItem.get("user_id") + "";
        String in_member_cnt = Util.trim(talkItem.get("in_member_cnt"));
        String msg_cnt = Util.trim(talkItem.get("msg_cnt"));
        // in_member_cnt must parse as an integer, or parseInt throws and this bind fails.
        int in_cnt = Integer.parseInt(in_member_cnt);

        // A non-empty image name hides the no-image label and loads the thumbnail; because holders
        // are recycled, both branches set the label's visibility explicitly.
        if (!"".equals(Util.trim(user_img))) {
            holder.in_my_image_view_yn.setVisibility(View.GONE);

            // The bitmap is center-cropped first and then given 20px rounded corners, so the
            // rounding is applied to the cropped image.
            MultiTransformation multiOption = new MultiTransformation<>(new CenterCrop(), new RoundedCorners(20));

            //썸네일 이미지 적용
            String user_img_url = "https://talk-server.example/upload/talk/" + user_id + "/thum/crop_" + user_img;
            // The thumbnail path combines the row's user_id with the crop_ prefix and the stored
            // file name.
            Glide.with(mContext).load(user_img_url).apply(RequestOptions.bitmapTransform(multiOption)).into(holder.in_my_image_view);
        } else {
            holder.in_my_image_view_yn.setVisibility(View.VISIBLE);
            // Starting a new request on the same view makes Glide replace any earlier request that
            // this recycled holder still had for another room.
            Glide.with(mContext).load("").into(holder.in_my_image_view);
        }

        String room_admin = "방장 :" + admin_user_mame;
        holder.in_my_group_user_info.setText(Html.fromHtml("<font color='#000000'>" + room_admin + "</font>"));

        holder.in_my_title.setText(Html.fromHtml("<font color='#000000'><b>" + title + "</b></font>"));
        holder.in_my_contents.setText(Html.fromHtml("<font color='#000000'>" + contents + "</font> "));
        // Gender and capacity are concatenated as they are, so a missing key prints "null".
        holder.in_my_group_user_cnt.setText("참여성별 : " + talk_user_gender +
                ", 참여인원 : " + talk_user_cnt + "인 / " + in_member_cnt + "인 참여중");

        // The click casts mContext to Activity to start the chat screen for a result, so the
        // caller receives request code 90000 in onActivityResult.
        holder.in_my_talk_msg_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent it = new Intent(mContext, GroupChatActivity.class);
                it.putExtra("talk_code", talk_code);
                ((Activity)mContext).startActivityForResult(it, 90000);
            }
        });
        // The badge style is reset on every bind; only its text and its visibility depend on the
        // row.
        holder.badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
        holder.badge.setBadgeMargin(0,3);
        holder.badge.setTextSize(13);
        holder.badge.setBadgeBackgroundColor(0xFFFF5A5A);
        // msg_cnt from the map and the total group count are only logged; the badge uses the
        // per-room database count below.
        DLog.d(DEBUG_TAG, "## msg_cnt : " + msg_cnt);
        DLog.d(DEBUG_TAG, "## superApp.mDbManager.getGroupMessageAllCnt() : " + superApp.mDbManager.getGroupMessageAllCnt());
        // The count comes back as a string keyed by talk_code, and it must parse as an integer for
        // the check below.
        String myCnt = superApp.mDbManager.geGroupMessageCnt(talk_code);
        // A count of zero or less hides the badge, so a recycled holder does not keep another
        // room's number; for example, "3" shows 3 at the top right.
        if(Integer.parseInt(myCnt) > 0 ){
            holder.badge.setText(myCnt);
            holder.badge.show();
        }else{
            holder.badge.hide();
        }

    }

    @Override
    public int getItemCount() {
        //몇개 추가 되는지 셋팅
        return dataList.size();
    }

    /**
     * Builds a dialog that cannot be dismissed by back or by an outside tap; both buttons close it
     * first, and only the yes button then calls mFragment.outRoom with the given talk_code.
     */
    private void createAlertOutRoom(String title, String text, String talk_code) {
        AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
        ad.setTitle(title);       // 제목 설정
        ad.setMessage(text);

        ad.setPositiveButton("예", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                mFragment.outRoom(talk_code);
            }
        });
        ad.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // 창 띄우기
        ad.setCancelable(false);
        ad.create();
        ad.show();

    }
}
