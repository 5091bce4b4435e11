/*
 * Shows the current user's money list entries (bank, account number, out_point, status and dates)
 * as a paged list. onCreate sets up the toolbar and a RecyclerView whose scroll listener requests
 * further pages, then asks for page 1. Each reply reaches the handler under code 100, where its
 * rows are copied into maps, appended to bankList and shown through the adapter. A page with fewer
 * than serverItemMax rows marks the end, and after that scrolling requests no more pages.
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
import com.weldeno.talk.adapter.MoneyAdapter;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.EndlessRecyclerViewScrollListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class MoneyActivity extends AppCompatActivity {
	private static final String DEBUG_TAG = "##MoneyActivity";

	private Context mContext;
	private SuperApplication superApp = null;
	private MoneyAdapter adapter = null;
	private ArrayList<HashMap> bankList = null;
	private LinearLayoutManager mLinearLayoutManager;
	private RecyclerView rv;
	/**
	 * The page number sent as pageNum. It starts at 1 and goes up before each extra load.
	 */
	private int mCurrentPage = 1;
	/**
	 * The number of rows in a full page; a reply with fewer rows than this sets isEnd.
	 */
	private int serverItemMax = 20;
	/**
	 * Nothing resets this flag, so once it is true onLoadMore stops fetching.
	 */
	private boolean isEnd = false;
	private EndlessRecyclerViewScrollListener scrollListener = null;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			DLog.d(DEBUG_TAG, "handler : " + msg);
			if (msg.what == 100) {
				// An isSuccess of "01" means a valid page. Any other value shows the error toast
				// and adds no rows.
				JSONObject ret2 = (JSONObject) JSONValue.parse(msg.obj.toString());
				JSONObject result = (JSONObject) ret2.get("Result");

				String isSuccess = result.get("isSuccess").toString();

				if ("01".equals(isSuccess)) {
					String listCnt = result.get("myMoneyCount").toString();
					// A myMoneyCount of zero or less only shows the empty-list toast; the rows in
					// result are still processed.
					if (Integer.parseInt(listCnt) <= 0) {

						Toast.makeText(mContext, "환급 신청이 없습니다.", Toast.LENGTH_SHORT).show();
					}
					JSONArray arrayResult = (JSONArray) result.get("result");

					// For example, a reply with 20 rows leaves isEnd false, while one with 7 rows
					// sets it, so later scrolls fetch nothing.
					if( arrayResult.size() < serverItemMax){ //20개 미만일겻우...
						isEnd = true;
					}

					for (int i = 0; i < arrayResult.size(); i++) {
						JSONObject jsonObj = (JSONObject) arrayResult.get(i);

						DLog.d(DEBUG_TAG, "## name : " + jsonObj.get("user_name"));
						DLog.d(DEBUG_TAG, "## user_id : " + jsonObj.get("user_id"));

						// Only these seven fields are kept for the adapter; user_name and user_id
						// are logged but not stored.
						HashMap dataMap = new HashMap();
						dataMap.put("bank_name", jsonObj.get("bank_name"));
						dataMap.put("bank", jsonObj.get("bank"));
						dataMap.put("bank_num", jsonObj.get("bank_num"));
						dataMap.put("out_point", jsonObj.get("out_point"));
						dataMap.put("stat", jsonObj.get("stat"));
						dataMap.put("reg_date", jsonObj.get("reg_date"));
						dataMap.put("end_date", jsonObj.get("end_date"));

						bankList.add(dataMap);
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
				}

				DLog.e(DEBUG_TAG, "onCreate[moneyList] : " + bankList.size());
			}
		}
		;
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.money_list);
		superApp = ((SuperApplication) getApplicationContext());
		mContext = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); ///캡쳐방지

		Toolbar toolbar = (Toolbar) findViewById(R.id.money_list_toolbar);
		toolbar.setTitleTextColor(superApp.textColor);
		toolbar.setTitle("별 환급 목록");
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

		// This list is passed to the adapter below. The handler appends to it and then notifies
		// the adapter.
		bankList = new ArrayList<HashMap>();

		mLinearLayoutManager = new LinearLayoutManager(this);
		mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

		rv = (RecyclerView) findViewById(R.id.bank_rv);
		rv.setHasFixedSize(true);
		rv.setItemViewCacheSize(20);
		rv.setDrawingCacheEnabled(true);
		rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		rv.setLayoutManager(mLinearLayoutManager);

		// The page counter advances and the next page is requested only while isEnd is false.
		scrollListener = new EndlessRecyclerViewScrollListener(mLinearLayoutManager) {
			@Override
			public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

				if( !isEnd ){
					mCurrentPage += 1;

					DLog.d(DEBUG_TAG, "mCurrentPage2 : " + mCurrentPage);

					getData();
				}

			}
		};

		// Adds the scroll listener to RecyclerView
		rv.addOnScrollListener(scrollListener);

		adapter = new MoneyAdapter(mContext, bankList);
		rv.setAdapter(adapter);

		// Loads page 1, and the handler fills the list when the reply arrives.
		getData();
	}

	/**
	 * Posts pageNum and user_id to myMoneyList.json, and the reply comes back under code 100.
	 * Exceptions while building or starting the request are swallowed, so a failure here leaves
	 * the list unchanged.
	 */
	private void getData() {
		try {
			JSONObject jsonObject = new JSONObject();

			JSONObject clientPara = new JSONObject();

			String url = "https://talk.example/" + "api/talk/myMoneyList.json";

			clientPara.put("pageNum", mCurrentPage);

			clientPara.put("user_id", superApp.myUserId);

			jsonObject.put("clientPara", clientPara);

			NaoJson nao = new NaoJson(handler, url, mContext, true, 100);

			nao.execute(jsonObject);
		} catch (Exception e) {
		}
	}



}
