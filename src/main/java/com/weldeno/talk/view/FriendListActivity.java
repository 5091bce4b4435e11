/*
 * Shows the user's saved friend list ("찜목록") page by page and lets entries be deleted. getData
 * asks the server for page mCurrentPage, and handler's code 100 branch turns each returned row
 * into a HashMap with renamed keys and appends it to friendList, the same list FriendAdapter
 * displays. The endless scroll listener increases the page and calls getData again until a short
 * page sets isEnd. getDelete removes an entry by seq, and its code 200 reply clears the list,
 * resets the paging state and reloads from page 1.
 */
package com.weldeno.talk.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.adapter.FriendAdapter;
import com.weldeno.talk.nao.Nao;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.EndlessRecyclerViewScrollListener;
import com.weldeno.talk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class FriendListActivity extends AppCompatActivity {
	private final static String DEBUG_TAG = "##FriendListActivity";
	private SuperApplication superApp;
	private Context mContext;
	
	/**
	 * Built on the same friendList object, so every change to that list needs notifyDataSetChanged
	 * to show.
	 */
	private FriendAdapter adapter = null;
	private ArrayList<HashMap> friendList = null;
	/**
	 * One-based page number sent as pageNum; it moves forward only in onLoadMore and goes back to
	 * 1 after a delete.
	 */
	private int mCurrentPage = 1;
    /**
     * Expected rows per page; a reply with fewer rows marks the last page.
     */
    private int serverItemMax = 20;
	private boolean isEnd = false;
	  
	private RecyclerView rv;
	private LinearLayoutManager mLinearLayoutManager;
	private EndlessRecyclerViewScrollListener scrollListener = null;
	
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // requestWindowFeature must come before setContentView, because Android rejects feature
      // requests once content has been added.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      
 	 setContentView(R.layout.friend_list);
	
		superApp = (SuperApplication) getApplicationContext();
		
		mContext = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.friend_toolbar);
		toolbar.setTitleTextColor(superApp.textColor);
        toolbar.setTitle("찜목록");	
		toolbar.showOverflowMenu();
        setSupportActionBar(toolbar);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        finish();
			}
		});
		
		friendList = new ArrayList<HashMap>();
		
		mLinearLayoutManager = new LinearLayoutManager(mContext);
		mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		
        rv = (RecyclerView) findViewById(R.id.friend_rv);

        rv.setHasFixedSize(true);
        rv.setItemViewCacheSize(20);            
        rv.setDrawingCacheEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        		
        rv.setLayoutManager(mLinearLayoutManager);		
		
		scrollListener = new EndlessRecyclerViewScrollListener(mLinearLayoutManager) {
			@Override
			public void onLoadMore(final int page, final int totalItemsCount, final RecyclerView view){
				// The listener's own page argument is ignored and mCurrentPage is advanced
				// instead; once isEnd is set, further scrolling makes no request.
				if( !isEnd ) {
					mCurrentPage = mCurrentPage + 1;
					DLog.d(DEBUG_TAG, "mCurrentPage2 : " + mCurrentPage );
					 getData();

				}
			}
		};
		rv.addOnScrollListener(scrollListener);
		
		
        adapter = new FriendAdapter(mContext, friendList);
        rv.setAdapter(adapter);

        getData();
   }
   
   
   
   	public void getData() {
		  
		try { 
			// 요청 파라미터 
			JSONObject jsonObject = new JSONObject();
			JSONObject clientPara = new JSONObject();
			String url = "https://chat-server.example/" + "api/talk/myFriendList.do";

			// gps_yn is sent as "N" while the stored latitude and longitude are still included.
			clientPara.put("pageNum", mCurrentPage);
			clientPara.put("user_id", superApp.myUserId);
			clientPara.put("gps_yn", "N");
			clientPara.put("my_lat", superApp.myLat);
			clientPara.put("my_lon", superApp.myLng);
			
			// The parameters are wrapped under "clientPara"; the code 100 passed below selects the
			// list branch in handler.
			jsonObject.put("clientPara", clientPara);
			
			//파라미터도 넣어준다 
			new NaoJson(handler, url, mContext, true, 100).execute(jsonObject);
		} catch(Exception e) {}
		

	}
	
	public void getDelete(String seq) {
		  
		try { 
			// 요청 파라미터 
			String url = "https://chat-server.example/" + "api/talk/myFriendDelete.do";

    		HashMap msgMap = new HashMap<String, HashMap>();

		    msgMap.put("seq", seq);
		    // The code 200 selects the delete branch in handler.
		    new Nao(handler, url, mContext, 200, true).execute(msgMap);

		} catch(Exception e) {}
		

	}
 
   @Override
   protected void onDestroy() {
      super.onDestroy();
   }
   
   
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			DLog.d(DEBUG_TAG, "handler : " + msg);
			if (msg.what == 100) {
				JSONObject jsonParse = (JSONObject) JSONValue.parse(msg.obj
						.toString());
				JSONObject jsonResult = (JSONObject) jsonParse.get("Result");
				String isSuccess = jsonResult.get("isSuccess").toString();
				if ("01".equals(isSuccess)) {

					// "result" inside "Result" holds the page's rows; a missing "result" key would
					// leave arrayResult null.
					JSONArray arrayResult = (JSONArray) jsonResult
									.get("result");
					   
				    // With 20 rows per page, replies of 20, 20 and 7 rows set isEnd on the third,
				    // so no fourth request is made. An empty first page also clears the list.
				    if( arrayResult.size() < serverItemMax ) {
				    	   
				          isEnd = true;
				             
				          // An empty first page clears whatever the list showed, so the screen
				          // ends up empty.
				          if( arrayResult.size() <= 0 && mCurrentPage == 1 ) {
				              friendList.clear();
				              adapter.notifyDataSetChanged();
				          }
				    }
				 
					
					for (int i = 0; i < arrayResult.size(); i++) {
						JSONObject jsonObj = (JSONObject) arrayResult
								.get(i);
				 
						//--------------------------------
						//|  목록 처리 재구성            		
						//----------------------------------
						HashMap dataMap = new HashMap();
						dataMap.put("seq",jsonObj.get("seq"));
						dataMap.put("my_id",jsonObj.get("my_id"));
						dataMap.put("user_name",jsonObj.get("to_user_name"));
						dataMap.put("user_id",jsonObj.get("to_user_id"));
						dataMap.put("user_sex",jsonObj.get("to_user_sex"));
						dataMap.put("user_age",jsonObj.get("to_user_age"));
						dataMap.put("user_file",jsonObj.get("user_file"));
						dataMap.put("locale",jsonObj.get("to_locale"));
						dataMap.put("locale_name",jsonObj.get("to_locale_name"));
						dataMap.put("lat",jsonObj.get("lat"));
						dataMap.put("lon",jsonObj.get("lon"));
						dataMap.put("km",jsonObj.get("km"));
						dataMap.put("title",jsonObj.get("title"));
						dataMap.put("user_bbs_point",jsonObj.get("user_bbs_point"));
						
						friendList.add(dataMap);
				        // The adapter is told about each row as it is added, so a page of 20 rows
				        // triggers 20 full refreshes.
				        adapter.notifyDataSetChanged();

					}  
				} else {
					Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
				}
			}else if (msg.what == 200) {
				String isSuccess =
				  Util.jsonParser(msg.obj.toString(), "Result", "isSuccess" );
				  if("01".equals(isSuccess)) {
				      Toast.makeText(mContext, "삭제 했습니다", Toast.LENGTH_SHORT).show();
				      // The list, page and isEnd are reset before reloading; without this, page 1
				      // would be appended after the old rows, or never requested if isEnd was
				      // already set.
				      friendList.clear();
				      mCurrentPage = 1; isEnd = false; adapter.notifyDataSetChanged();
				      
		  					
		  					/* --------------------------------------
		  					 * loading 호출
		  					 -------------------------------------- */
		  					getData();
				  } else {
				          Toast.makeText(mContext, "삭제오류!!", Toast.LENGTH_SHORT).show();
				  }

			} else {
				// Any message code other than 100 or 200 also shows the generic error toast.
				Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
			}
		}
	};

	
	 @Override
	public void onBackPressed() {
		// Routes the back button through finish so it gets the same fade transition.
		finish();
	 }

	 @Override
	public void finish() {
		super.finish();
		// The list is cleared after super.finish, so the adapter's data is emptied as the screen
		// closes.
		friendList.clear();
		// The fade-in and fade-out animations replace the default transition for this close.
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}

     

   
}
