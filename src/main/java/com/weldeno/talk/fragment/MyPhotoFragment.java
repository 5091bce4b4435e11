/*
 * Loads the current user's photo list from the server and shows it in a three-column staggered
 * grid, or shows an empty-state layout when the list is empty. onCreateView builds the views,
 * registers with the event bus and calls getData. getData posts a JSON request whose reply arrives
 * in handler as message code 100. handler refills the galleryList shared with the adapter and
 * switches between the two layouts. Activity results delivered over the event bus with request
 * code 1 and RESULT_OK trigger a reload, and onDestroyView unregisters from the bus.
 */
package com.weldeno.talk.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.request.RequestOptions;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.adapter.MyPhotoFragmentAdapter;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.util.ActivityResultEvent;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.EventBus;
import com.weldeno.talk.util.Util;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPhotoFragment extends Fragment{
	private final static String DEBUG_TAG = "##MyPhotoFragment";
	private Context mContext;
 	private SuperApplication superApp = null;
 	private LinearLayout gallery_y , gallery_n;
 	private MyPhotoFragmentAdapter adapter = null;
 	/**
 	 * The same list instance is passed to the adapter, so handler changes it in place rather than
 	 * replacing it.
 	 */
 	private ArrayList<HashMap> galleryList = null;
 	private LinearLayoutManager mLinearLayoutManager;
	private RecyclerView rv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.my_photo_fragment, container, false);
		// Paired with the unregister in onDestroyView, so bus events reach this fragment only
		// while its view exists.
		EventBus.getInstance().register(this); 
		mContext = getActivity();	
		superApp = (SuperApplication)getActivity().getApplication();
		gallery_y = (LinearLayout)view.findViewById(R.id.my_photo_gallery_y);
		gallery_n = (LinearLayout)view.findViewById(R.id.my_photo_gallery_n);
		galleryList = new ArrayList <>();
		mLinearLayoutManager = new LinearLayoutManager(mContext);
		mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		rv = (RecyclerView)view.findViewById(R.id.my_photo_gallery_rv);
		rv.setHasFixedSize(true);
		rv.setItemViewCacheSize(20);
		rv.setDrawingCacheEnabled(true);
		rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		rv.setLayoutManager(mLinearLayoutManager);
		adapter = new MyPhotoFragmentAdapter(mContext ,galleryList);
		rv.setAdapter(adapter);
		// Replaces the linear manager set above, so items are laid out as a vertical staggered
		// grid of three columns.
		rv.setLayoutManager(new StaggeredGridLayoutManager(3 , StaggeredGridLayoutManager.VERTICAL));
		// Starts the first load; the reply is handled later, asynchronously, in handler.
		getData();
		return view;		
	}
	
	public void getData(){
		try {
	
			org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();
			org.json.simple.JSONObject clientPara = new org.json.simple.JSONObject();
			
			String url = "https://api.example/" + "api/talk/getMyPhoto.json";
			clientPara.put("user_id", superApp.myUserId);
			
			jsonObject.put("clientPara", clientPara);
			// The last argument, 100, is the code that handler tests in msg.what; the request body
			// is {"clientPara":{"user_id":...}}.
			new NaoJson(handler, url, mContext, false,100).execute(					                        
                         jsonObject
                        );
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		DLog.d(DEBUG_TAG, "handler : " + msg);
		
		RequestOptions options = new RequestOptions().placeholder(R.drawable.woman);	

		if (msg.what == 100) {
			String isSuccess = Util.jsonParser(msg.obj.toString(), "Result",
					"isSuccess");
			if ("01".equals(isSuccess)) {
				
				JSONObject jsonObj = null;
				// Cleared before refilling, so a reload after an activity result does not
				// duplicate entries.
				galleryList.clear();
	            JSONArray arrayResult = Util.jsonArrayParser(msg.obj.toString(), "Result", "result"); 
	           
	            DLog.d(DEBUG_TAG , "#### arrayResult.length : " + arrayResult.length());
	            
	            // With zero rows, gallery_n is shown and the grid container is hidden; one or more
	            // rows reverse this.
	            if(arrayResult.length() == 0){
	            	gallery_y.setVisibility(View.GONE);
	            	gallery_n.setVisibility(View.VISIBLE);
	            }else{
	          	  	gallery_y.setVisibility(View.VISIBLE);
	            	gallery_n.setVisibility(View.GONE);
	            }
	           
				try {
					 HashMap dataMap;
					 // Each row is copied into a HashMap with four keys. If a row throws, the rows
					 // already added stay in the list and a loading-error toast is shown.
					 for (int i=0; i < arrayResult.length(); i++)
					 { 
						 jsonObj = (JSONObject) arrayResult.get(i);
						 DLog.d(DEBUG_TAG, "#### jsonObj : " + jsonObj);
						 dataMap = new HashMap();
						 dataMap.put("seq", jsonObj.get("seq"));
						 dataMap.put("user_img", jsonObj.get("user_img"));
						 dataMap.put("view_yn", jsonObj.get("view_yn"));
						 dataMap.put("image_profile_reservation", jsonObj.get("image_profile_reservation"));
						 DLog.d(DEBUG_TAG, "#### dataMap : " + dataMap);
						 galleryList.add(dataMap);
						 adapter.notifyDataSetChanged();
					 }
				 }
				 catch (Exception e){
					 DLog.d(DEBUG_TAG, "#### Exception : " + e.getMessage());
					 Toast.makeText( mContext, "이미지 목록 로딩 오류1!!", Toast.LENGTH_SHORT).show(); 
				 }	 
			}
	       }
		}
	};	

	@Subscribe
	public void onActivityResultEvent(ActivityResultEvent event) {
		onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());		
	}
 
    @Override 	 
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 	
     	DLog.d(DEBUG_TAG, "########## MyPhotoFragment onActivityResult() : " + requestCode + " / " + resultCode);
     	// Only request code 1 with RESULT_OK reloads the list; any other result is only logged.
     	if (requestCode == 1 && resultCode == Activity.RESULT_OK){	
     		getData();
     	}
    }
    
    @Override
    public void onDestroyView() {
            DLog.d(DEBUG_TAG, "####onDestroyView1");
            
            EventBus.getInstance().unregister(this);
            
            super.onDestroyView();
    }
    
}
