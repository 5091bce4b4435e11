/*
 * Binds paged photo-talk posts, each a HashMap row, into grid cells that show a thumbnail, a
 * "name(sex, age)" title, a heart count and an image-count badge. DIFF_CALLBACK lets the paging
 * list tell rows apart by user_id and rebind only those whose maps changed. onBindViewHolder
 * builds the thumbnail URL from user_id and file_name and picks title color and fallback drawable
 * by user_sex. Tapping a thumbnail opens UserAllViewActivity in "photo" mode for that user unless
 * it is the signed-in user. The Context passed in must be an Activity, because the tap casts it to
 * start the viewer for a result.
 */
package com.weldeno.talk.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.fragment.PhotoTalkFragment;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.view.UserAllViewActivity;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.HashMap;

public class PhotoTalkAdapter extends PagedListAdapter<HashMap, PhotoTalkAdapter.ViewHolder> {
    private static final String DEBUG_TAG = "##PhotoTalkAdapter";

    /**
     * Rows are the same item when user_id matches as text, so a numeric 5 and the string "5"
     * match; two rows with no user_id both read "null" and also count as the same.
     */
    public static DiffUtil.ItemCallback<HashMap> DIFF_CALLBACK = new DiffUtil.ItemCallback<HashMap>() {
        @Override
        public boolean areItemsTheSame(final HashMap oldItem, final HashMap newItem) {
            return (""+oldItem.get("user_id")).equals(""+newItem.get("user_id"));
        }
        @Override
        public boolean areContentsTheSame(final HashMap oldItem, final HashMap newItem) {
            // Map equality compares every entry, so a change in any field, such as good_cnt, makes
            // the row rebind.
            return oldItem.equals(newItem);
        }
    };

    private Context mContext;
    private SuperApplication superApp;

    private PhotoTalkFragment mFragment;

    public PhotoTalkAdapter(Context context, PhotoTalkFragment fragment) {
        super(DIFF_CALLBACK);
        // The Application must be a SuperApplication or this cast throws ClassCastException.
        superApp = (SuperApplication) context.getApplicationContext();
        mContext = context;
        mFragment = fragment;
        DLog.d(DEBUG_TAG, "## PhotoTalkAdapter");
    }
    /**
     * Non-static so the BadgeView can be built with the adapter's mContext.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_title;
        TextView tv_imageView_cnt;
        ImageView tv_image;
        BadgeView badge;
        public ViewHolder(View v) {
            super(v);

            tv_title = (TextView) v.findViewById(R.id.photo_tv_title);
            tv_imageView_cnt = (TextView) v.findViewById(R.id.photo_tv_imageView_cnt);
            tv_image = (ImageView) v.findViewById(R.id.photo_tv_imageView);

            // One badge per holder, reused on every bind, so binding only restyles it, sets its
            // text and shows it.
            badge = new BadgeView(mContext, tv_image);

        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // With a null root, the parent applies none of the item root's layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_talk_list_item, null);
        return new ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        final HashMap talkItem = getItem(position);

        final String file_name = Util.trim(talkItem.get("file_name"));      // 이미지 이름
        final String user_name = Util.trim(talkItem.get("user_name"));    // 이름
        String user_bbs_point = Util.trim(talkItem.get("user_bbs_point"));
        // Values read with ""+ turn a missing key into the text "null"; for example, a row without
        // good_cnt shows "💗 null".
        final String user_id = ""+talkItem.get("user_id");
        final String user_sex =""+talkItem.get("user_sex");                         // 남여
        final String good_cnt = ""+talkItem.get("good_cnt");                       // 하트
        final String locale   = ""+talkItem.get("locale");
        final String locale_name   = ""+talkItem.get("locale_name");

        holder.tv_imageView_cnt.setText("💗 "+good_cnt);
        final String user_age = ""+talkItem.get("user_age");        // 나이
        // For user_id 42 and file_name a.jpg, the path ends in /42/thum/thum_a.jpg.
        final String user_img = "https://app-server.example/upload/talk/"+user_id+"/thum/thum_"+file_name;            // 이미지 URL
        final String img_cnt = ""+talkItem.get("img_cnt");          // 카운트
        final String seq = ""+talkItem.get("seq");

        holder.badge.setBadgeBackgroundColor(Color.parseColor("#FF4848"));

        // Only the exact value "여" gets the yellow title; every other value, including "null",
        // gets white.
        if("여".equals(user_sex)){
            holder.tv_title.setText(Html.fromHtml("<font color='#FFE400'>"+user_name+"("+user_sex+", "+user_age+")</font>"));
        }else{
            holder.tv_title.setText(Html.fromHtml("<font color='#FFFFFF'>"+user_name+"("+user_sex+", "+user_age+")</font>"));
        }

        // The same sex test picks the woman or man drawable for both placeholder and error.
        // skipMemoryCache keeps decoded thumbnails out of Glide's memory cache, so they are
        // reloaded from disk cache or network.
        if("여".equals(user_sex)){
            Glide.with(mContext).load(user_img)
                    .placeholder(R.drawable.woman)
                    .error(R.drawable.woman)
                    .centerCrop()
                    .skipMemoryCache(true)
                    .into(holder.tv_image);
        }else{
            Glide.with(mContext).load(user_img)
                    .placeholder(R.drawable.man)
                    .error(R.drawable.man)
                    .centerCrop()
                    .skipMemoryCache(true)
                    .into(holder.tv_image);
        }

            // Shows img_cnt, the post's image count, on the thumbnail's top-right corner.
            holder.badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
            holder.badge.setBadgeMargin(10, 75);
            holder.badge.setTextSize(12);
            holder.badge.setText(img_cnt);
            holder.badge.show();

        holder.tv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // superApp.myUserId must be non-null by tap time, since equals is called on it. A
                // user tapping their own post gets only a toast.
                if (superApp.myUserId.equals(user_id)) {
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                } else {
                    // Request code 2 is delivered to the host Activity's onActivityResult.
                    Intent i = new Intent(mContext, UserAllViewActivity.class);
                    i.putExtra("user_id", user_id);
                    i.putExtra("mode", "photo");

                    ((Activity)mContext).startActivityForResult(i, 2);

                }
            }
        });


    } // public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
}
