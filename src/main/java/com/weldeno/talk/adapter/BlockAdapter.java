/*
 * Shows the list of blocked users in a RecyclerView, one row per HashMap in the given list. Each
 * row has an avatar, a styled line with name, sex, age and country flag, a title line and a delete
 * button. Binding reads every value as a string, loads images with Glide and wires the click
 * handlers. Delete is passed back to the hosting BlockListActivity's getDelete, and tapping the
 * avatar opens PhotoViewActivity. The adapter must therefore be built with that activity as its
 * context, not with an application context.
 */
package com.weldeno.talk.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.GlideImageGetter;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.view.BlockListActivity;
import com.weldeno.talk.view.PhotoViewActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class BlockAdapter extends RecyclerView.Adapter<BlockAdapter.ViewHolder> {
    Context mContext;
    /**
     * Held by reference, not copied, so changes the caller makes show up on the next bind, and
     * getItemCount follows its size.
     */
    ArrayList<HashMap> msgList;

    private static final String DEBUG_TAG = "##BlockAdapter";
    SuperApplication app = null;

    public BlockAdapter(Context context, ArrayList<HashMap> msgList) {
        this.mContext = context;
        this.msgList = msgList;

        // The application object supplies myUserId, which is used to recognize the user's own row.
        app = (SuperApplication) context.getApplicationContext();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.block_list_item, null);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final HashMap frinedItem = msgList.get(position);
        String user_img = Util.trim(frinedItem.get("user_file"));
        // Values are concatenated with "", so a missing key yields the literal text "null" rather
        // than throwing.
        String black_user_id = "" + frinedItem.get("black_user_id");
        String user_name = "" + frinedItem.get("user_name");
        String user_id = "" + frinedItem.get("user_id");
        String user_sex = "" + frinedItem.get("user_sex");
        String user_age = "" + frinedItem.get("user_age");
        String locale = "" + frinedItem.get("locale");
        String locale_name = "" + frinedItem.get("locale_name");
        String title = "" + frinedItem.get("title");
        String user_bbs_point = "" + frinedItem.get("user_bbs_point");

        String lat = "" + frinedItem.get("lat");
        String km = "" + frinedItem.get("km");
        DLog.d(DEBUG_TAG, "## lat : " + lat);
        DLog.d(DEBUG_TAG, "## km : " + km);
        if("100.0".equals(lat)) {
        }
        if("".equals(Util.trim(lat))) {
        }

        DLog.d(DEBUG_TAG, "## user_img : " + user_img);
        //image
        RequestOptions requestOptions = new RequestOptions();
        // One RequestOptions object serves both branches; the placeholder shows while the image
        // loads.
        requestOptions.placeholder(R.drawable.woman);

        // Rows without an uploaded photo get a default image chosen by sex. The listener is
        // cleared because a recycled holder may still carry one from a previous row.
        if ("".equals(user_img)) {
            holder.msg_image_view.setOnClickListener(null);
            if ("여".equals(user_sex)) {
                Glide.with(mContext).load(R.drawable.woman).apply(requestOptions.fitCenter().circleCrop()).into(holder.msg_image_view);
            } else {
                Glide.with(mContext).load(R.drawable.man).apply(requestOptions.fitCenter().circleCrop()).into(holder.msg_image_view);
            }
        } else {
            // Example: black_user_id "abc" with user_img "p.jpg" gives HOME_URL +
            // "upload/talk/abc/thum/crop_p.jpg".
            final String user_img_url = SuperApplication.HOME_URL + "upload/talk/" + black_user_id + "/thum/crop_" + user_img;
            DLog.d(DEBUG_TAG, "## user_img_url : " + user_img_url);
            Glide.with(mContext).load(user_img_url).apply(requestOptions.fitCenter().circleCrop()).into(holder.msg_image_view);
            holder.msg_image_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DLog.d(DEBUG_TAG, "## OnClick iv_image");
                    // The full URL is passed so the viewer loads the same image; the cast below
                    // assumes mContext is an Activity.
                    Intent i = new Intent(mContext, PhotoViewActivity.class);
                    i.putExtra("user_id", user_id);
                    i.putExtra("file_name", user_img_url);
                    mContext.startActivity(i);
                    ((Activity) mContext).overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                }
            });
        }

        // Empty or generic locale names fall back to a single catch-all label.
        if ("".equals(locale_name) || "기타".equals(locale_name)) {
            locale_name = "기타국가";
        }
        // The flag is an HTML img tag; when Html.fromHtml meets it, GlideImageGetter fetches it
        // and draws it inside the title TextView.
        String locale_img = "<img src='" + SuperApplication.HOME_URL + "resources/nation_flag/" + locale + ".gif'/> ";
        String resultStr = "";
        // Sex decides the colour of the bracket: red for "여", blue for any other value, including
        // "null".
        if ("여".equals(user_sex)) {
            resultStr = "<b><font color='#000000'>" + user_name + "</font></b> <font color='#FF0000'>[" + user_sex + " " + user_age + "]</font> " + locale_img + " " + locale_name;
        } else {
            resultStr = "<b><font color='#000000'>" + user_name + "</font></b> <font color='#0100FF'>[" + user_sex + " " + user_age + "]</font> " + locale_img + " " + locale_name;
        }
        GlideImageGetter getter = new GlideImageGetter(mContext, holder.msg_tv_title);
        Spanned htmlSpan = Html.fromHtml(resultStr, getter, null);
        holder.msg_tv_title.setText(htmlSpan);
        holder.msg_tv_name.setText(Html.fromHtml("<font color='#000000'>" + title + "</font>"));


        holder.btn_delete_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DLog.d(DEBUG_TAG, "## OnClick btn_delete_view");

                // The user's own entry cannot be deleted. For other rows, the activity receives
                // both the row's user_id and the blocked id.
                if (app.myUserId.equals(black_user_id)) {
                    Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
                } else {
                    // This cast throws ClassCastException if the adapter was created with any
                    // other kind of context.
                    BlockListActivity blockListActivity = (BlockListActivity) mContext;
                    blockListActivity.getDelete(user_id, black_user_id);
                }
            }
        });

        // Row taps only react for the user's own entry; on other rows they do nothing.
        holder.block_msg_ll.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {

				if (app.myUserId.equals(black_user_id)) {
					Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
				}
			}
		});
    }

    @Override
    public int getItemCount() {
        // Counts rows directly from the shared list, so the caller must notify the adapter after
        // changing that list.
        return msgList.size();
    }

    /**
     * Looks up each row's views once per inflation, so binding does not repeat findViewById calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView msg_tv_title;
        TextView msg_tv_name;
        ImageView msg_image_view;
        BootstrapButton btn_delete_view;
        LinearLayout block_msg_ll;

        public ViewHolder(View v) {
            super(v);
            msg_tv_title = (TextView) v.findViewById(R.id.block_tv_title);
            msg_tv_name = (TextView) v.findViewById(R.id.block_tv_name);
            msg_image_view = (ImageView) v.findViewById(R.id.block_imgview);
            btn_delete_view = (BootstrapButton) v.findViewById(R.id.btn_block_delete);
            block_msg_ll = v.findViewById(R.id.block_msg_ll);
        }
    }
}
