/*
 * Shows the current user's photos with the same row layout, thumbnail path and review labels as
 * MyPhotoAdapter, but a tap opens a viewer. Each bind loads the thumbnail from the logged-in
 * user's folder. It sets the verified or under-review label and the representative label from
 * view_yn and image_profile_reservation. It then attaches a click that starts PhotoViewActivity
 * for a result. The click works whatever the review status, and it passes the full thumbnail URL
 * instead of the bare file name.
 */
package com.weldeno.talk.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.view.PhotoViewActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class MyPhotoFragmentAdapter extends RecyclerView.Adapter<MyPhotoFragmentAdapter.ViewHolder> {
    private static final String DEBUG_TAG = "##MyPhotoFragmentAdapter";
    private ArrayList<HashMap> galleryList;
    private Context mContext;
    /**
     * Supplies myUserId, which builds every thumbnail path and is sent to the viewer.
     */
    private SuperApplication app = null;

    public MyPhotoFragmentAdapter(Context context, ArrayList<HashMap> galleryList) {
        this.mContext = context;
        this.galleryList = galleryList;
        this.app = (SuperApplication)context.getApplicationContext();

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgPhoto;
        public TextView imgPhotoViewYn;
        public TextView my_photo_status;

        public ViewHolder(View v) {
            super(v);
            this.imgPhoto = itemView.findViewById(R.id.imgChoicePhoto);
            this.imgPhotoViewYn = v.findViewById(R.id.imgChoicePhotoViewYn);
            this.my_photo_status = v.findViewById(R.id.my_photo_status);
        }
    }
    @NonNull
    @Override
    public MyPhotoFragmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //뷰를 생성만 해준다
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_photo_list_item, null);
        return new MyPhotoFragmentAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyPhotoFragmentAdapter.ViewHolder holder, int position) {
        //itemView안에 정보를 넣어주는작업
        HashMap msgItem = galleryList.get(position);
        String user_img = Util.trim(msgItem.get("user_img"));
        String seq = Util.trim(msgItem.get("seq"));
        String view_yn = Util.trim(msgItem.get("view_yn"));
        String image_profile_reservation = Util.trim(msgItem.get("image_profile_reservation"));

        // The path uses app.myUserId rather than a value from the map, so every row is looked up
        // in the logged-in user's folder with the thum_ prefix.
        String user_img_url = "https://talk-server.example/upload/talk/" + app.myUserId + "/thum/thum_" + user_img;

        DLog.d(DEBUG_TAG,"## user_img : " + user_img);

        RequestOptions requestOptions = new RequestOptions();
        // The placeholder drawable is shown while the thumbnail loads.
        requestOptions.placeholder(R.drawable.woman);

        //썸네일 이미지 적용
        Glide.with(mContext).load(user_img_url).apply(requestOptions).into(holder.imgPhoto);

        // Every branch sets both labels because holders are recycled; the representative label
        // only shows when view_yn and image_profile_reservation are both "Y".
        if("Y".equals(view_yn)){
            holder.imgPhotoViewYn.setText(Html.fromHtml("<font color='#DB3A00'>" + "검증완료" + "</font>"));
            if("Y".equals(image_profile_reservation)){
                holder.my_photo_status.setVisibility(View.VISIBLE);
                holder.my_photo_status.setText(Html.fromHtml("<font color='#FF0000'>" + "대표이미지" + "</font>"));
            }else{
                holder.my_photo_status.setVisibility(View.GONE);
            }

        }else{
            holder.my_photo_status.setVisibility(View.GONE);
            holder.imgPhotoViewYn.setText(Html.fromHtml("<font color='#FFFFFF'>" + "검증중" + "</font>"));
        }

        // The listener is replaced on each bind and captures this row's values, so a recycled
        // holder opens the photo it currently shows.
        holder.imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DLog.d(DEBUG_TAG,"## OnClick imgPhoto : " + seq + "/" +user_img_url);
                DLog.d(DEBUG_TAG,"## OnClick view_yn : " + view_yn);
                // Any row opens the viewer, whatever its review status. file_name carries the
                // whole thumbnail URL, and mContext must be an Activity to receive the request
                // code 2 result.
                Intent i = new Intent(mContext, PhotoViewActivity.class);
                // If PhotoViewActivity is already on top of the task, it is reused instead of a
                // second copy being stacked.
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("user_id", app.myUserId);
                i.putExtra("file_name", user_img_url);
                ((Activity)mContext).startActivityForResult(i,2);
                ((Activity)mContext).overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });

    }

    @Override
    public int getItemCount() {
        //몇개 추가 되는지 셋팅
        return galleryList.size();
    }
}
