/*
 * Shows the current user's uploaded photos, one row per map in galleryList, each with a review
 * status label. Every thumbnail is loaded through Glide from the logged-in user's folder. A
 * reviewed photo (view_yn "Y") gets a verified label and, when image_profile_reservation is also
 * "Y", a representative-image label. Tapping a reviewed photo opens PhotoSaveActivity for a result
 * with the photo's seq, its file name and the save type given to the constructor. Tapping an
 * unreviewed photo only shows a toast.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.view.MyPhotoActivity;
import com.weldeno.talk.view.PhotoSaveActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class MyPhotoAdapter extends RecyclerView.Adapter<MyPhotoAdapter.ViewHolder> {
    private static final String DEBUG_TAG = "##MyPhotoAdapter";
    private ArrayList<HashMap> galleryList;
    private Context mContext;
    private MyPhotoActivity mActivity;
    /**
     * Passed through unchanged as the image_check_type extra each time PhotoSaveActivity is
     * opened.
     */
    private String image_check_type;
    /**
     * Supplies myUserId, which selects the upload folder and is sent along when a photo is opened.
     */
    private SuperApplication app = null;

    public MyPhotoAdapter(Context context, ArrayList<HashMap> galleryList, MyPhotoActivity activity, String saveType) {
        this.mActivity = activity;
        this.mContext = context;
        this.galleryList = galleryList;
        this.app = (SuperApplication)context.getApplicationContext();
        this.image_check_type = saveType;

    }
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imgPhoto;
        public TextView imgPhotoViewYn;
        public TextView my_photo_status;

        public ViewHolder(View v) {
            super(v);
            // itemView is the same view as v once super(v) has run, so all three lookups search
            // the same row.
            imgPhoto = itemView.findViewById(R.id.imgChoicePhoto);
            imgPhotoViewYn = v.findViewById(R.id.imgChoicePhotoViewYn);
            my_photo_status = v.findViewById(R.id.my_photo_status);
        }
    }
    @NonNull
    @Override
    public MyPhotoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //뷰를 생성만 해준다
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_photo_list_item, null);
        return new MyPhotoAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyPhotoAdapter.ViewHolder holder, int position) {
        //itemView안에 정보를 넣어주는작업
        HashMap msgItem = galleryList.get(position);
        String user_img = Util.trim(msgItem.get("user_img"));
        String seq = Util.trim(msgItem.get("seq"));
        String view_yn = Util.trim(msgItem.get("view_yn"));
        String image_profile_reservation = Util.trim(msgItem.get("image_profile_reservation"));

        // The folder comes from app.myUserId, not from the map, and the file name gets the thum_
        // prefix; for example, user_img "a.jpg" loads thum_a.jpg from that user's thum folder.
        String user_img_url = "https://talk-server.example/upload/talk/" + app.myUserId + "/thum/thum_" + user_img;
        DLog.d(DEBUG_TAG,"## user_img : " + user_img);

        RequestOptions requestOptions = new RequestOptions();
        // The placeholder drawable is shown while the thumbnail loads.
        requestOptions.placeholder(R.drawable.woman);

        //썸네일 이미지 적용
        Glide.with(mContext).load(user_img_url).apply(requestOptions).into(holder.imgPhoto);

        // Both labels are set in every branch because holders are recycled; the representative
        // label can only appear on a reviewed photo.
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

        // A new listener is set on every bind and captures this row's seq, view_yn and file name,
        // so a recycled holder never acts on the row it showed before.
        holder.imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DLog.d(DEBUG_TAG,"## OnClick imgPhoto : " + seq + "/" +user_img_url);
                DLog.d(DEBUG_TAG,"## OnClick view_yn : " + view_yn);
                // Only reviewed photos open the save screen; mContext must be an Activity, and the
                // result comes back with request code 2.
                if("Y".equals(view_yn)){
                    Intent i = new Intent(mContext, PhotoSaveActivity.class);
                    // If PhotoSaveActivity is already on top of the task, it is reused instead of
                    // a second copy being stacked.
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("seq", seq);
                    i.putExtra("user_id", app.myUserId);
                    i.putExtra("file_name", user_img);
                    i.putExtra("image_check_type", image_check_type);
                    ((Activity)mContext).startActivityForResult(i,2);
                    ((Activity)mContext).overridePendingTransition(R.anim.fadein, R.anim.fadeout);

                }else{
                    Toast.makeText(mContext, "검증완료 후 등록 삭제 보기가 가능 합니다!!",Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    @Override
    public int getItemCount() {
        //몇개 추가 되는지 셋팅
        return galleryList.size();
    }
}
