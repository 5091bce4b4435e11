/*
 * Binds a list of ChatMsgVo chat messages to ListView rows, using one row layout for the other
 * participant (type 0) and another for the local user (type 1). The constructor reads the
 * partner's name and avatar value from adapterMap and builds an image getter that turns the gift
 * marker into an inline gift icon. getView picks the layout from getItemViewType and reuses
 * recycled rows through a ViewHolder kept in the view tag. It then fills in the time, an optional
 * day header, the avatar and the message body. The message text decides the body: text containing
 * [FILE] holds an attachment location, the @@##$$| marker means a gift, and anything else is plain
 * text.
 */
package com.weldeno.talk.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beardedhen.androidbootstrap.BootstrapLabel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.view.ChatPhotoViewActivity;
import com.weldeno.talk.vo.ChatMsgVo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Backed by the same items list handed to ArrayAdapter, so positions index both, and each item's
 * getType must be 0 or 1 to match getViewTypeCount.
 */
public class ChatAdapter extends ArrayAdapter {

    private static final String DEBUG_TAG = "##ChatAdapter";
	
	private Context mContext = null;
	private ProgressDialog dialog = null;
	
	private LayoutInflater layoutinflater = null;
	/**
	 * Scratch holder for the row being bound; every getView call overwrites it, either with a new
	 * holder or with the one read back from the recycled view's tag.
	 */
	private ViewHolder viewHolder = null;	
	private ArrayList<ChatMsgVo> items ;
	
	private String seq, to_user_id, to_user_name, to_user_gender, to_user_img, out_chat_point, point_user_id;
	private SuperApplication superApp;
	private Handler mHandler;
	private Html.ImageGetter mGiftGetter;
			
	/**
	 * Every adapterMap value read here is cast to String, so each must be a String or absent; a
	 * missing key leaves the matching field null.
	 */
	public ChatAdapter(Context context, Handler handler,int textViewResourceId,ArrayList items, HashMap adapterMap) {		
		super(context, textViewResourceId, items);
		
		mContext 	= context;
		superApp 	= (SuperApplication) mContext.getApplicationContext();
		mHandler 	= handler;
		this.items  = items;
		layoutinflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.seq 				= (String) adapterMap.get ("seq");
		this.to_user_id 		= (String) adapterMap.get ("to_user_id");
		this.to_user_name 		= (String) adapterMap.get ("to_user_name");
		this.to_user_gender 	= (String) adapterMap.get ("to_user_gender");
		// The avatar value comes from the file_name_url key; getView treats it either as one of
		// two fixed marker strings that select a bundled man or woman drawable, or as an image
		// location for Glide.
		this.to_user_img 		= (String) adapterMap.get ("file_name_url");
		this.out_chat_point 	= (String) adapterMap.get ("out_chat_point");
		this.point_user_id 		= (String) adapterMap.get ("point_user_id");
		
		// One drawable instance is shared by every gift span, so its bounds are set again on each
		// lookup.
		final Drawable giftDrawable = context.getResources().getDrawable(R.drawable.gift);
		mGiftGetter = new Html.ImageGetter() {

			@Override
			public Drawable getDrawable(String source) 
			{
				// Only the source name gift is resolved; returning null for any other source
				// leaves Html.fromHtml to use its default image.
				if( source.equals("gift") )
				{
					// Scales the icon to 1.5 times its intrinsic size, truncating: a 40x30
					// drawable gets bounds 0,0,60,45.
					int w = (int) (giftDrawable.getIntrinsicWidth() * 1.5);
					int h = (int) (giftDrawable.getIntrinsicHeight() * 1.5);
					giftDrawable.setBounds(0, 0, w, h);
					return giftDrawable;
				}
				 else {
					return null;
				}
				
			}
		};
	}
		
	/**
	 * The value must be 0 or 1, because ListView requires a type below getViewTypeCount and
	 * getView only builds layouts for these two.
	 */
	public int getItemViewType(int position) {
		return items.get(position).getType();
	}
	
	public int getViewTypeCount() {		
		return 2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		  	
	    // The type is read before inflation because ListView only hands back a convertView of the
	    // same type, so the holder in its tag has the matching fields filled.
	    int type = getItemViewType(position);
	    
	    if(convertView == null){        
	    	// Only the fields of the inflated layout are set and the other side's stay null;
	    	// binding below switches on the same type, so it only touches the filled ones.
	    	viewHolder = new ViewHolder();
	    
	    	switch(type) {
	        	case 0:
	        		//상대방                          
	        		v = layoutinflater.inflate(R.layout.chat_row1, null);	        		
		            viewHolder.msg_you  = (TextView) v.findViewById(R.id.txt_chat_msg_you);
		            viewHolder.time_you = (TextView) v.findViewById(R.id.text_time_you);
		            viewHolder.name_you = (TextView) v.findViewById(R.id.chat_name_you);
		            viewHolder.img_you = (ImageView) v.findViewById(R.id.image_chat_you);
		            viewHolder.msg_img_you = (ImageView) v.findViewById(R.id.txt_chat_img_you);
		            viewHolder.txt_chat_top_day_you  = (BootstrapLabel) v.findViewById(R.id.txt_chat_top_day_you);
		            viewHolder.txt_chat_top_day_view_you  = (LinearLayout) v.findViewById(R.id.txt_chat_top_day_view_you);
		            break;
	        	case 1:
	        		//나             
	        		v = layoutinflater.inflate(R.layout.chat_row2, null);
	        		viewHolder.msg_my  = (TextView) v.findViewById(R.id.txt_chat_msg_my);
	        		viewHolder.msg_img_my  = (ImageView) v.findViewById(R.id.txt_chat_img_my);
	        		viewHolder.time_my = (TextView) v.findViewById(R.id.text_time_my);
	        		viewHolder.txt_chat_top_day_my  = (BootstrapLabel) v.findViewById(R.id.txt_chat_top_day_my);
	        		viewHolder.txt_chat_top_day_view_my  = (LinearLayout) v.findViewById(R.id.txt_chat_top_day_view_my);
		            break;
	    	}      
	    
	    	// Keeping the holder in the tag lets later calls skip findViewById when this row is
	    	// recycled.
	    	v.setTag(viewHolder);        
	    } else {
	        v = convertView;            
	        viewHolder = (ViewHolder)v.getTag();   
	    }  	    	    	    
	    
	    ChatMsgVo msgVo = items.get(position);
	    
	    if(msgVo != null) {
	    	switch(type) {
	    		case 0: // 상대방
        			final String chatMsg = Util.trim(msgVo.getMemo());
        			final String chatDay = Util.trim(msgVo.getReg_date());
        			// The time shown is the second space-separated part of reg_date, so reg_date
        			// is expected to be a date, a space and a time; the day header below also
        			// reads its first ten characters as a yyyy-MM-dd date.
        			final String chatTime = Util.split(msgVo.getReg_date(), " ")[1];
        			final String chatName = Util.trim(to_user_name);
        			String str_chatName = "";
        			
        			// The partner's name passes through Util.filterText with
        			// SuperApplication.FILTER before it is shown.
        			str_chatName  = Util.filterText(SuperApplication.FILTER, chatName);  	
        			
        			viewHolder.time_you.setText(chatTime);
        			viewHolder.name_you.setText(str_chatName);  
        			
        			// The placeholder shows while Glide loads; fitCenter and circleCrop are added
        			// at each load to draw a round avatar.
        			RequestOptions requestOptions = new RequestOptions();
					requestOptions.placeholder(R.drawable.woman);
					
					// Top_day equal to Y shows a header with the date and the weekday from
					// Util.getDateDay. Both visibility states are set because a recycled row keeps
					// whatever the previous message left.
					if ("Y".equals(msgVo.getTop_day())) {
						viewHolder.txt_chat_top_day_view_you.setVisibility(View.VISIBLE);
						viewHolder.txt_chat_top_day_you.setText(chatDay.substring(0,10) + " (" +Util.getDateDay(chatDay.substring(0,10), "yyyy-MM-dd") + ")");
					} else {
						viewHolder.txt_chat_top_day_view_you.setVisibility(View.GONE);
					}
        			
        			// The two marker values select a bundled drawable; any other value is passed
        			// to Glide as the image source.
        			if("\ub0a8".equals(to_user_img)) { // 남자        				
        				Glide.with(mContext)
    		    			.load(R.drawable.man)
    		    			.apply(requestOptions.fitCenter().circleCrop())
    		    			.into(viewHolder.img_you);
        			} else if("\uc5ec".equals(to_user_img)) { // 여자    						
        				Glide.with(mContext)
    		    			.load(R.drawable.woman)
    		    			.apply(requestOptions.fitCenter().circleCrop())
    		    			.into(viewHolder.img_you);
					} else {						
						Glide.with(mContext)
		    				.load(to_user_img)
	    					.apply(requestOptions.fitCenter().circleCrop())
	    					.into(viewHolder.img_you);						
        			}
        			
        			DLog.d(DEBUG_TAG, "########## chatMsg11 : " + chatMsg);
        			
        			// The marker may appear anywhere in the text; removing every occurrence leaves
        			// the file location, whose extension decides between an inline image and plain
        			// text.
        			if (chatMsg.indexOf("[FILE]") >= 0) {
        				String fileMsg = chatMsg.replace("[FILE]", "");
        				
        				DLog.d(DEBUG_TAG, "########## fileMsg11 : " + fileMsg);
        				
        				String ext = Util.getExtension(fileMsg).toUpperCase();
        				// The extension is upper-cased first, so jpg, Jpeg and PNG all count as
        				// images; other files show their location as text.
        				if ("JPG".equals(ext) || "JPEG".equals(ext) || "PNG".equals(ext)) {
        					viewHolder.msg_you.setVisibility(View.GONE);
        					viewHolder.msg_img_you.setVisibility(View.VISIBLE);
        					Glide.with(mContext)
        						.load(fileMsg)
        						.into(viewHolder.msg_img_you);
        					
        					// Tapping the picture opens ChatPhotoViewActivity with the same file
        					// location under the fileName extra.
        					viewHolder.msg_img_you.setOnClickListener(new View.OnClickListener(){ 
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
        				// The text and image views are switched on every bind for the same
        				// recycling reason as the day header.
        				viewHolder.msg_you.setVisibility(View.VISIBLE);
    					viewHolder.msg_img_you.setVisibility(View.GONE);
    					// The gift text is HTML-escaped before it is wrapped, so only the leading
    					// img tag is read as markup and mGiftGetter supplies its icon.
    					if(chatMsg.indexOf("@@##$$|") >= 0) { // 선물
    						String giftMsg = chatMsg.replace("@@##$$|","");
    						viewHolder.msg_you.setText(Html.fromHtml( "<img src='gift'> " + TextUtils.htmlEncode(giftMsg), mGiftGetter, null ));
    					} else {
    						viewHolder.msg_you.setText(chatMsg);
    					}
    					
        			}
	    				      	    				 		
            		break;
            	case 1: //나
            		// Hidden first; the file branch below shows it again.
            		viewHolder.msg_img_my.setVisibility(View.GONE);
            		final String chatMsg2 = Util.trim(msgVo.getMemo());
            		final String chatDay2 = Util.trim(msgVo.getReg_date());
            		final String chatTime2 = Util.split(msgVo.getReg_date(), " ")[1];            		
            		viewHolder.time_my.setText(chatTime2);
            				        	
            		if ("Y".equals(msgVo.getTop_day())) {
        				viewHolder.txt_chat_top_day_view_my.setVisibility(View.VISIBLE);
        				viewHolder.txt_chat_top_day_my.setText(chatDay2.substring(0,10) + " (" +Util.getDateDay(chatDay2.substring(0,10), "yyyy-MM-dd") + ")");
        			} else {
        				viewHolder.txt_chat_top_day_view_my.setVisibility(View.GONE);
        			}	
            		
            		// Unlike the partner's rows, a [FILE] message from the local user is always
            		// shown as an image, whatever its extension.
            		if (chatMsg2.indexOf("[FILE]") >= 0) {
            			final String fileMsg = chatMsg2.replace("[FILE]", "");
            			
            			viewHolder.msg_my.setVisibility(View.GONE);
    					viewHolder.msg_img_my.setVisibility(View.VISIBLE);
    					
    					RequestOptions requestOptions2 = new RequestOptions();
    					requestOptions2.placeholder(R.drawable.woman);
    					
    					Glide.with(mContext)
    						.load(fileMsg)
    						.into(viewHolder.msg_img_my);  					
    					
    					viewHolder.msg_img_my.setOnClickListener(new View.OnClickListener(){ 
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
    					
    					if(chatMsg2.indexOf("@@##$$|") >= 0) { // 선물
    						String giftMsg = chatMsg2.replace("@@##$$|","");
    						viewHolder.msg_my.setText(Html.fromHtml( "<img src='gift'> " + TextUtils.htmlEncode(giftMsg), mGiftGetter, null ));
    					} else {
    						viewHolder.msg_my.setText(chatMsg2);
    					}
    					
            		}
            			            		
            		break;
	    	}
	    }
	    	   	    
	    return v;
	}	

	
	private static class ViewHolder {		
		TextView msg_you, time_you, name_you, msg_my, time_my;
		ImageView msg_img_my, img_you, msg_img_you;
		BootstrapLabel txt_chat_top_day_you;
		LinearLayout txt_chat_top_day_view_you;
		BootstrapLabel txt_chat_top_day_my;
		LinearLayout txt_chat_top_day_view_my;
	}
	
}
