/*
 * Lists the users the current user has blocked, loading them page by page from the server as the
 * list scrolls. getData posts the page number held in mCurrentPage, and the scroll listener
 * advances that page until isEnd is set. The shared handler turns each reply into row maps
 * appended to blockList, which the BlockAdapter displays. getDelete unblocks a user; on success
 * the handler resets paging and reloads from page 1.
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
import com.weldeno.talk.adapter.BlockAdapter;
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

public class BlockListActivity extends AppCompatActivity {

	private static final String DEBUG_TAG = "##BlockListActivity";

	private SuperApplication superApp;
	private Context mContext;

	private RecyclerView rv;
	private BlockAdapter adapter = null;
	private ArrayList<HashMap> blockList = null;

	private LinearLayoutManager mLinearLayoutManager;
	private EndlessRecyclerViewScrollListener scrollListener = null;


  	//현재의 페이지 번호, 서버 페이지사이즈, 데이터의 끝 여부
    private int mCurrentPage = 1;
    /**
     * Page size the server uses; a reply shorter than this marks the last page.
     */
    private int serverItemMax = 20;
    private boolean isEnd = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.block_list);
        superApp = (SuperApplication)getApplicationContext();
		mContext = this;
		
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); // 스크린 샷 방지


		Toolbar toolbar = (Toolbar) findViewById(R.id.block_toolbar);
		toolbar.setTitleTextColor(superApp.textColor);
		toolbar.setTitle("차단목록");
		toolbar.showOverflowMenu();
	    setSupportActionBar(toolbar);
	    this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
	      @Override
	      public void onClick(View v) {
	        finish();
	      }
	    });

		blockList = new ArrayList<HashMap>();

		mLinearLayoutManager = new LinearLayoutManager(mContext);
	    mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		rv = (RecyclerView)findViewById(R.id.block_rv);
		rv.setHasFixedSize(true);
		rv.setItemViewCacheSize(20);
		rv.setDrawingCacheEnabled(true);
		rv.setDrawingCacheQuality(RecyclerView.DRAWING_CACHE_QUALITY_HIGH);
		rv.setLayoutManager(mLinearLayoutManager);
		
		//무한 스크롤 처리
		//리스너 설정
		scrollListener = new EndlessRecyclerViewScrollListener(mLinearLayoutManager) {
		    @Override
		    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
		        // 데이터의 끝
		        if(!isEnd) {
		            // The page argument from the listener is not used; mCurrentPage alone decides
		            // which page is requested next.
		            mCurrentPage++;
		             DLog.d(DEBUG_TAG, "mCurrentPage2 : " + mCurrentPage);
		            getData();
		        }
		    }
		};
		 
		rv.addOnScrollListener(scrollListener);


		adapter = new BlockAdapter(mContext, blockList);
		rv.setAdapter(adapter);

		getData();
	}

	//차단 목록을 가져온다.
	@SuppressWarnings("unchecked")
	public void getData() { 	
		// The request body is {"clientPara": {pageNum, user_id, gps_yn "N", my_lat, my_lon}}, and
		// the handler reads code 100, the value passed to NaoJson here, as the list reply. Any
		// exception while building or starting the request is swallowed, so no request goes out
		// and the list stays unchanged.
		try {
			JSONObject jsonObject = new JSONObject();
			JSONObject clientPara = new JSONObject();

			String url = "https://talk-server.example/"+"api/talk/myBlackList.do";

			clientPara.put("pageNum", mCurrentPage);
			clientPara.put("user_id", superApp.myUserId);
			clientPara.put("gps_yn", "N");
			clientPara.put("my_lat", superApp.myLat);
			clientPara.put("my_lon", superApp.myLng);
			
			jsonObject.put("clientPara", clientPara);
	
			NaoJson naoJson = new NaoJson(handler, url, mContext, true, 100);
			naoJson.execute(jsonObject);
		 } catch( Exception e ) {
		 }
	 }

	//친구 차단 해제하기
	@SuppressWarnings("unchecked")
	public void getDelete(String user_id, String black_user_id) {
		// Unblocks black_user_id for user_id. The handler treats code 200, the value passed to Nao
		// here, as the reply, and exceptions while building the request are ignored.
		try {
		  String url = "https://talk-server.example/"+"api/talk/deleteBlackList.do";
		  HashMap msgMap = new HashMap();
		  msgMap.put("user_id", user_id);
		  msgMap.put("black_user_id", black_user_id);

		  new Nao(handler, url, mContext, 200, true).execute(msgMap);
		} catch(Exception e) { 
		}
	} 
	

	private Handler handler = new Handler() {
		 // Handler 에서 메시지 받기
		 public void handleMessage(Message receivedMessage) {
			DLog.d(DEBUG_TAG, "handler : " + receivedMessage);
	
			// Code 100 is a page of the block list. The reply must be JSON with a "Result" object
			// whose "isSuccess" is "01" on success and whose "result" array holds the rows.
			if(receivedMessage.what == 100) {
				JSONObject jsonParse = (JSONObject) JSONValue.parse(receivedMessage.obj.toString());
			    JSONObject jsonResult = (JSONObject) jsonParse.get("Result");
			    
				String isSuccess = jsonResult.get("isSuccess").toString();
				
				if("01".equals(isSuccess)) {
					JSONArray arrayResult = (JSONArray) jsonResult.get("result");
					
					//data가 넘어오는 값이 서버사이즈보다 작을경우 더이상 로딩을 하지 않도록 isEnd를 true로 처리
					if(arrayResult.size() < serverItemMax) {
						isEnd = true;
					}
					
					// Only an empty first page clears the list and shows the no-blocked-users
					// toast; an empty later page just adds nothing.
					if(arrayResult.size() <= 0 && mCurrentPage == 1) {
						Toast.makeText(mContext, "차단한 유저가 없습니다!!", Toast.LENGTH_SHORT).show();
						blockList.clear();
						adapter.notifyDataSetChanged();
					}
					
					for(int i = 0; i < arrayResult.size(); i++) {
						JSONObject jsonObj = (JSONObject) arrayResult.get(i);

						HashMap dataMap = new HashMap();
						dataMap.put("seq", jsonObj.get("seq"));
						dataMap.put("user_id", jsonObj.get("user_id"));
						dataMap.put("black_user_id", jsonObj.get("black_user_id"));
						dataMap.put("user_name", jsonObj.get("user_name"));
						dataMap.put("user_sex", jsonObj.get("user_sex"));
						dataMap.put("user_age", jsonObj.get("user_age"));
						// The server field "user_img" is stored under the key "user_file".
						dataMap.put("user_file", jsonObj.get("user_img"));
						dataMap.put("locale", jsonObj.get("locale"));
						dataMap.put("user_bbs_point", jsonObj.get("user_bbs_point"));
						dataMap.put("locale_name", jsonObj.get("locale_name"));
						dataMap.put("km", jsonObj.get("km"));
						dataMap.put("lat", jsonObj.get("lat"));
						dataMap.put("title", jsonObj.get("title"));
						
						blockList.add(dataMap);
						// The adapter is told of a change after each appended row, not once per
						// page.
						adapter.notifyDataSetChanged();
					}
					
				} else {
					 Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
				}
				
			 } else if(receivedMessage.what == 200) {
				// Code 200 is the unblock reply; only its Result.isSuccess is read.
				String isSuccess = Util.jsonParser(receivedMessage.obj.toString(), "Result", "isSuccess"); 
			
				if("01".equals(isSuccess)) {
					Toast.makeText(mContext, "차단을 해제 했습니다", Toast.LENGTH_SHORT).show();

					blockList.clear();
					// Paging restarts from page 1 with isEnd cleared and an empty list, so the
					// whole list is fetched again after the change.
					mCurrentPage = 1; isEnd = false; adapter.notifyDataSetChanged();
					getData();
				} else {	
					Toast.makeText(mContext, "해제오류!!", Toast.LENGTH_SHORT).show();
				}
			 } else {
		        Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
			}
		 }
	 };

	 public void onBackPressed() {
	  	// Back only calls finish and skips the default handling, so the fade transition set in
	  	// finish is the one used.
	  	finish(); 
	 }
	     
	 public void finish() {
	 	super.finish();
	 	// The list is emptied as the screen closes, and overridePendingTransition right after
	 	// finish swaps in the fadein/fadeout exit animation.
	 	blockList.clear();
	 	overridePendingTransition(R.anim.fadein, R.anim.fadeout); 
	 }
	 
	 protected void onDestroy() {
	 	super.onDestroy();
	 }
}
