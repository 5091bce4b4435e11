/*
 * Shows a user's photos as a swipeable full-screen gallery, with a row of page dots under it.
 * onCreate reads the ids from the launching intent, wires the pager listener, shows a progress
 * dialog and calls getImg, which posts the user id to the photo endpoint through NaoJson. The
 * reply reaches handler with code 100. The handler copies each image's fields into dataMap, builds
 * the adapter from that map and then calls initPageMark. The dots and mPrevPosition must stay in
 * step with the pager pages for onPageSelected to work.
 */
package com.weldeno.talk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.adapter.PhotoTalkAllViewAdapter;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhotoTalkAllViewActivity extends Activity {
	private static final String DEBUG_TAG = "##PhotoTalkAllViewActivity"; 
	
	private Dialog dialog = null;
	
	private String user_id;
	private String user_name;
	private String board_key;
	private String view_yn;
	
	/**
	 * Flat key map handed to the adapter. It holds user_id, img_cnt as text, to_user_id,
	 * to_user_name, and one img_nameN and img_viewN pair per image, numbered from 0.
	 */
	private HashMap dataMap;
	
	private int image_count = 0;
    
	private Context mContext;
	private SuperApplication superApp;

	private LinearLayout mPageMark;
	/**
	 * Index of the dot that is lit now. onPageSelected dims this child before lighting the new
	 * one, so it must always be a valid child index of mPageMark.
	 */
	private int mPrevPosition;
	
	private PhotoTalkAllViewAdapter mCustomPagerAdapter;
	private ViewPager mViewPager;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.photo_talk_all_view);

        mContext = this;
        superApp = (SuperApplication)getApplicationContext();
        // Marks the window secure, so the system blocks screenshots and screen recording of the
        // photos.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        
        board_key	= getIntent().getExtras().getString("board_key");
        user_id 	= getIntent().getExtras().getString("user_id");
        user_name 	= getIntent().getExtras().getString("user_name");
        view_yn 	= getIntent().getExtras().getString("view_yn");
        
        hideSoftkey();
        
        dataMap = new HashMap();

        dataMap.put("user_id", user_id);        

        // 이미지 슬라이드 뷰 참조
        mPageMark = (LinearLayout)findViewById(R.id.page_mark);
        // 이미지 슬라이드 뷰 페이저
        mViewPager = (ViewPager)findViewById(R.id.image_pager);
        // 이미지 슬라이드 OnPageChangeListener 설정
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // 스크롤시
            @Override
            public void onPageScrolled(int position, float positionOffest, int positionOffsetPixels) {
            
            }
            // 해당 페이지가 선택 되었을때
            @Override
            public void onPageSelected(int position) {
                // 선택된 페이지 리소스 변경
                mPageMark.getChildAt(mPrevPosition).setBackgroundResource(R.drawable.page_not);
                // For example, swiping from page 0 to page 2 dims child 0 and lights child 2. This
                // relies on initPageMark having added one dot per pager page.
                mPageMark.getChildAt(position).setBackgroundResource(R.drawable.page_select);
                mPrevPosition = position;
            }
            // 페이지 스크롤 state가 바뀌었을 때
            @Override
            public void onPageScrollStateChanged(int state) {
            
            }
        });
        
        // The dialog is shown before the request starts, so that the handler can dismiss it when
        // any reply arrives.
        showDialog();
    	
    	getImg();
	}
	
	public void getImg() {
		try {
			org.json.simple.JSONObject obj 	= new org.json.simple.JSONObject();
			org.json.simple.JSONObject objParams = new org.json.simple.JSONObject();
			String sURL = "https://api.example/" + "api/talk/getPhotoImg.json";
			
			objParams.put("user_id", user_id);

			obj.put("clientPara", objParams);
			
			// The 100 given here is the message code that handler checks for before it reads the
			// reply.
			NaoJson mTask = new NaoJson(handler, sURL, mContext, false, 100);
			mTask.execute(obj);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			DLog.d(DEBUG_TAG, "handler : " + msg);
			
			if(msg.what == 100) {
				String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
				
				if("01".equals(isSuccess)) {
					JSONArray arrayResult = Util.jsonArrayParser(msg.obj.toString(), "Result", "result");

					DLog.d(DEBUG_TAG, "#### arrayResult : " + arrayResult.length());

					try {
						// With 3 results, img_cnt becomes "3" and the loop fills img_name0 to
						// img_name2 and img_view0 to img_view2.
						image_count = arrayResult.length();
						
						dataMap.put("img_cnt", image_count + "");

						dataMap.put("to_user_id", user_id);
						dataMap.put("to_user_name", user_name);

						for(int i = 0; i < image_count; i++) {
							JSONObject jsonObj = (JSONObject)arrayResult.get(i);
							
							DLog.d(DEBUG_TAG, "#### jsonObj : " + jsonObj);
							
							dataMap.put("img_name"+i, jsonObj.get("img_name"));
							dataMap.put("img_view"+i, jsonObj.get("img_view"));
							
							DLog.d(DEBUG_TAG, "#### dataMap : " + dataMap);
						}

						// 커스텀 페이저 어댑터 생성
						mCustomPagerAdapter = new PhotoTalkAllViewAdapter(mContext, dataMap);
						
						mViewPager.setAdapter(mCustomPagerAdapter);
						
						// Dots are added only after the adapter is set, one per image, so their
						// count matches the pages.
						initPageMark();
					} catch (Exception e) {
						DLog.d(DEBUG_TAG, "#### Exception : " + e.getMessage());
						Toast.makeText(mContext, "이미지 목록 로딩 오류1!!", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(mContext, "이미지 목록 로딩 오류2!!", Toast.LENGTH_SHORT).show();
				}
			}
			
			// The dismiss runs after success, after either error toast and after messages with
			// other codes, so the spinner never stays up once a reply comes.
			if(dialog != null) {
				dialog.dismiss();
			}
		};
	};
	
	private void initPageMark() {
        // 이미지 슬라이드 개수 만큼 동적으로 추가
        for (int i = 0; i < image_count; i++) {
            ImageView iv = new ImageView(getApplicationContext());
            iv.setLayoutParams(new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
            // The first dot starts lit because the pager opens on page 0, which is also the value
            // set in mPrevPosition below.
            if(i == 0) {
            	iv.setBackgroundResource(R.drawable.page_select);
            } else {
            	iv.setBackgroundResource(R.drawable.page_not);
            }

            mPageMark.addView(iv);
        }
        mPrevPosition = 0;
    }

	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void finish() {
		super.finish();
		// The fade runs on every close, including the back key, because onBackPressed also goes
		// through finish.
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void hideSoftkey() {
		int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
		int newUiOptions = uiOptions;
		boolean isImmersiveModeEnabled = false;
		
		// The OR leaves the value unchanged only when the immersive bit is already set. The result
		// only picks which log line is written.
		if ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE) == uiOptions) {
			isImmersiveModeEnabled = true;
		}
		
		if (isImmersiveModeEnabled) {
			// Turn immersive mode mode off.
		    DLog.d(DEBUG_TAG, "###Turning immersive mode mode off................ ");
		} else {
			// Turn immersive mode mode on.    
		    DLog.d(DEBUG_TAG, "###Turning immersive mode mode on................");
		}

		// XOR toggles each of the three flags on its own. From no flags set, all three get set; if
		// all three are set, all are cleared.
		newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
		newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE;
		
		getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
	}
	
	public void showDialog() {
		// Full-screen progress spinner. The handler dismisses it through the dialog field.
		dialog = new Dialog(mContext, R.style.NewDialog);
	    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.progress_circle, null);
		
		dialog.setContentView(v);
		dialog.show();
	}
}
