/*
 * Shows one user's photos as a grid of thumbnails from a caller-owned list of HashMap rows.
 * Tapping a thumbnail opens PhotoTalkAllViewActivity with the row's to_user_id, to_user_name and
 * board_key. Thumbnails are requested at 30% of screen width and height, computed once in the
 * constructor. The board_key and to_user_* fields are shared by all rows and overwritten on each
 * bind and tap, so they always hold the last row touched.
 */
package com.weldeno.talk.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.view.PhotoTalkAllViewActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class PhotoTalkViewAdapter extends RecyclerView.Adapter<PhotoTalkViewAdapter.ViewHolder> {
    private static final String DEBUG_TAG = "##PhotoTalkViewAdapter";

    private ArrayList<HashMap> photoList;

    private Context mContext;

    private SuperApplication app = null;

    private String board_key;
    private String to_user_id;
    private String to_user_name;
    private String to_user_sex;

    /**
     * Thumbnail request size; on a 1080x1920 display, w = 324 and h = 576.
     */
    private int w = 0;
    private int h = 0;

    public PhotoTalkViewAdapter(Context context, ArrayList<HashMap> listData) {
        DLog.d(DEBUG_TAG, "## PhotoTalkViewAdapter");
        mContext = context;
        this.photoList = listData;
        app = (SuperApplication)context.getApplicationContext();

        WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        w = (int)(display.getWidth() * 0.3);
        h = (int)(display.getHeight() * 0.3);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView tv_image;
        public ViewHolder(View v) {
            super(v);

            tv_image = (ImageView) v.findViewById(R.id.photo_view_tv_imageView);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_talk_view_item, null);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HashMap talkItem = photoList.get(position);
        final String img_name = Util.trim(talkItem.get("img_name"));
        final String user_id = ""+talkItem.get("user_id");
        final String end_date = ""+talkItem.get("end_date");
        // Captured at bind time; the click handler passes this index to setClick, which reads the
        // row again.
        final  int viewInt = position;

        board_key = Util.trim(talkItem.get("board_key"));
        to_user_id = "" + talkItem.get("to_user_id");
        to_user_name = "" + talkItem.get("to_user_name");
        // to_user_sex, not the row's user_id, chooses the fallback drawable below.
        to_user_sex = "" + talkItem.get("to_user_sex");


        DLog.d(DEBUG_TAG, "## end_date : "+end_date);

        RequestOptions requestOptions = new RequestOptions();
        requestOptions.override(w, h);
        requestOptions.error(R.drawable.woman);
        // Thumbnail path from user_id and img_name, e.g. user 7 and p.jpg give /7/thum/thum_p.jpg.
        String user_img = "https://app-server.example/upload/talk/"+user_id+"/thum/thum_"+img_name;

        // Glide's apply lets later options override earlier ones. In the else branch, errorOf(man)
        // comes after requestOptions and replaces its woman error drawable.
        if("여".equals(to_user_sex)){
            Glide.with(mContext).load(user_img).apply(RequestOptions.errorOf(R.drawable.woman)).apply(requestOptions.centerCrop()).into(holder.tv_image);
        }else{
            Glide.with(mContext).load(user_img).apply(requestOptions.centerCrop()).apply(RequestOptions.errorOf(R.drawable.man)).into(holder.tv_image);
        }

        // photo_view_tv_imageView
        holder.tv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DLog.d(DEBUG_TAG, "## @@@@viewInt : "+viewInt);

                DLog.d(DEBUG_TAG, "## @@@@end_date : "+end_date);
                setClick(viewInt, end_date, user_img);
            }
        });
    }

    /**
     * Opens the full-size viewer with view_yn "Y". The user, name and board extras come from the
     * row at position, the tapped one.
     */
    public void setClick(int position, String end_date, String user_img ){

        HashMap talkItem = photoList.get(position);
        board_key = Util.trim(talkItem.get("board_key"));
        to_user_id = "" + talkItem.get("to_user_id");
        to_user_name = "" + talkItem.get("to_user_name");
        Intent i = new Intent(mContext, PhotoTalkAllViewActivity.class);
        // The extra named user_id carries to_user_id, so the viewer opens the post owner's photos.
        i.putExtra("user_id", to_user_id);
        i.putExtra("user_name", to_user_name);
        i.putExtra("board_key", board_key);
        i.putExtra("view_yn", "Y");
        mContext.startActivity(i);

    }

    @Override
    public int getItemCount() {
        // Reads the caller's list directly, so changes to it must be followed by a notify call.
        return photoList.size();
    }
}
