/*
 * Shows a RecyclerView list of friend entries, each a HashMap of fields, as rows with an avatar, a
 * colored name, sex and age line, a title line, a delete button and a clickable body.
 * onBindViewHolder reads every field as text, works out the distance label and the avatar source,
 * then wires click listeners. These open the photo viewer or the user profile screen, or call the
 * hosting FriendListActivity's delete method, so the Context passed in also serves as the activity
 * the listeners cast to.
 */
package com.weldeno.talk.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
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
import com.weldeno.talk.view.FriendListActivity;
import com.weldeno.talk.view.PhotoViewActivity;
import com.weldeno.talk.view.UserAllViewActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendAdapter extends RecyclerView.Adapter<FriendAdapter.ViewHolder> {

    private static final String DEBUG_TAG = "##FriendAdapter";
	Context mContext;
    /**
     * Live backing list: getItemCount reads its size, so whoever changes it must notify the
     * adapter.
     */
    ArrayList<HashMap> msgList;
    SuperApplication app = null;

    public FriendAdapter(Context context, ArrayList<HashMap> msgList) {
        this.mContext = context;
        this.msgList = msgList;
        app = (SuperApplication) context.getApplicationContext();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_list_item, null);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
    	// Each field is turned into text with +"", so a missing key becomes the string null rather
    	// than a null reference.
    	HashMap frinedItem = msgList.get(position);
    	String html_string = "";
    	
    	String user_img = Util.trim(frinedItem.get("user_file"));    	
    	String myId = frinedItem.get("my_id")+"";
		final String user_name = frinedItem.get("user_name")+"";
		final String user_id = frinedItem.get("user_id")+"";
		String user_sex = frinedItem.get("user_sex")+"";
		String user_age = frinedItem.get("user_age")+"";
		String title = frinedItem.get("title")+"";
		String user_bbs_point = frinedItem.get("user_bbs_point")+"";
		String lat = frinedItem.get("lat")+"";
		String km = frinedItem.get("km")+"";
		DLog.d(DEBUG_TAG, "## lat : " + lat);
		DLog.d(DEBUG_TAG, "## km : " + km);
		
		// km becomes ? when lat is 100.0 or blank; km_str keeps the final label for the row click
		// listener.
		if("100.0".equals(lat)) {
			km = "?";
		}
		
		if("".equals(Util.trim(lat))) {
			km = "?";
		}
		
		final String km_str = km;
		String seq = frinedItem.get("seq")+"";
		
		DLog.d(DEBUG_TAG, "## user_img : " + user_img);		
		
		RequestOptions requestOptions = new RequestOptions();
		requestOptions.placeholder(R.drawable.warning);
		
		
		// An empty file name selects a bundled avatar by the sex field. Otherwise the thumbnail
		// URL is built from a fixed upload path, the user id and the file name with a crop_
		// prefix.
		if("".equals(user_img)) {
			// a recycled row may still carry the previous user's photo listener
			holder.msg_image_view.setOnClickListener(null);
			if("\uc5ec".equals(user_sex)) {
				Glide.with(mContext)
			    	.load(R.drawable.woman)
		    		.apply(requestOptions.fitCenter().circleCrop())
		    		.into(holder.msg_image_view);
			} else {
				Glide.with(mContext)
			    	.load(R.drawable.man)
		    		.apply(requestOptions.fitCenter().circleCrop())
		    		.into(holder.msg_image_view);
			}
		} else {
			final String user_img_url = "https://talk-host.example/upload/talk/" + user_id + "/thum/crop_" + user_img;
			DLog.d(DEBUG_TAG, "## user_img_url : " + user_img_url);
			Glide.with(mContext)
	    	.load(user_img_url)
	    		.apply(requestOptions.fitCenter().circleCrop())
	    		.into(holder.msg_image_view);
			
			// Opens PhotoViewActivity with the user id and the full thumbnail URL, then applies a
			// fade transition, which needs mContext to be an Activity.
			holder.msg_image_view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				 DLog.d(DEBUG_TAG, "## OnClick iv_image");
		            Intent i = new Intent(mContext, PhotoViewActivity.class);
		            i.putExtra("user_id", user_id);
		            i.putExtra("file_name", user_img_url);
		            mContext.startActivity(i);
		            ((Activity)mContext).overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				}    			
			});
		}
		
		// Name, sex and age are HTML-escaped before they are embedded, so only the bold and font
		// tags act as markup; the bracket is red for the one sex value tested and blue for every
		// other value.
		if("\uc5ec".equals(user_sex)) { // 여자일경우
				html_string = "<b><font color='#000000'>"+TextUtils.htmlEncode(user_name)+"</font></b>" +
											" <font color='#FF0000'>[" + TextUtils.htmlEncode(user_sex) + " " + TextUtils.htmlEncode(user_age) + "]</font> ";		
		} else {		
				html_string = "<b><font color='#000000'>"+TextUtils.htmlEncode(user_name)+"</font></b>" +
												" <font color='#0100FF'>[" + TextUtils.htmlEncode(user_sex) + " " + TextUtils.htmlEncode(user_age) + "]</font> ";
		}
		
		// A new getter is made on each bind and tied to this row's title view; Html.fromHtml calls
		// it for any img tag in the markup.
		GlideImageGetter getter = new GlideImageGetter(mContext, holder.msg_tv_title);
		Spanned htmlSpan = Html.fromHtml(html_string,getter,null);		
		holder.msg_tv_title.setText(htmlSpan);
		holder.msg_tv_name.setText(Html.fromHtml("<font color='#000000'>"+TextUtils.htmlEncode(title)+"</font>"));
		
		// Both listeners compare the row's user_id with app.myUserId and only show a short toast
		// for the user's own entry. Otherwise delete passes seq to FriendListActivity.getDelete,
		// which needs mContext to be that activity.
		holder.btn_delete_view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			 	DLog.d(DEBUG_TAG, "## OnClick btn_delete_view");
			 	if(app.myUserId.equals(user_id)) {
		    		Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
		    		return;
		    	}
			 	((FriendListActivity)mContext).getDelete(seq); 
	 		 }    			
		});
		
		// Opens UserAllViewActivity with the user id, the distance label and the mode talk.
		holder.friend_msg_ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			 	if(app.myUserId.equals(user_id)) {
		    		Toast.makeText(mContext, "본인입니다", Toast.LENGTH_SHORT).show();
		    		return;
		    	}
			 	Intent i = new Intent(mContext, UserAllViewActivity.class);
				i.putExtra("user_id", user_id);
				i.putExtra("km", km_str);
				i.putExtra("mode", "talk");
				mContext.startActivity(i);
	 		 }					
		});    
    }

    @Override
    public int getItemCount() {
    	return msgList.size();
    }

    /**
     * Looks up the row's views once for each holder created, so binding only sets their content
     * and listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
    	TextView msg_tv_title;
    	TextView msg_tv_name;
        ImageView msg_image_view;
        BootstrapButton btn_delete_view;
        LinearLayout friend_msg_ll;
        
        public ViewHolder(View v) {
            super(v);
            msg_tv_title = (TextView)v.findViewById(R.id.friend_tv_title);
            msg_tv_name = (TextView)v.findViewById(R.id.friend_tv_name);
            msg_image_view = (ImageView)v.findViewById(R.id.friend_imgview);
            btn_delete_view = (BootstrapButton)v.findViewById(R.id.btn_friend_delete);
            friend_msg_ll = (LinearLayout)v.findViewById(R.id.friend_msg_ll);
        }
    }
    
    
}
