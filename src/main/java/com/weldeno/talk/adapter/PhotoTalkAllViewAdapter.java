package com.weldeno.talk.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.util.DLog;

import java.util.HashMap;

/**
 * Pager over one user's photos. All page data comes from a single map whose keys carry the page
 * index as a suffix: img_name0, img_name1, and so on.
 */
public class PhotoTalkAllViewAdapter extends PagerAdapter {

    private static final String DEBUG_TAG = "##PhotoTalkAllViewAdapter";

    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private int count = 0;
    private SuperApplication superApp;

    private HashMap dataMap;
    private String  to_user_id;
    private String  to_user_name;

    // 생성자
    public PhotoTalkAllViewAdapter(Context context, HashMap data) {
        mContext = context;
        superApp = (SuperApplication)context.getApplicationContext();
        mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dataMap = data;

        // img_cnt must be a String holding an integer. If it is missing, not a String, or not
        // numeric, the constructor throws and no adapter is built.
        count = Integer.parseInt((String) dataMap.get("img_cnt"));
        to_user_id = (String) dataMap.get("to_user_id");
        to_user_name = (String) dataMap.get("to_user_name");

    }

    // PagerAdapter가 가지고 잇는 View의 개수를 리턴한다.
    @Override
    public int getCount() {
        return count;
    }
    // ViewPager가 만들어낼 View 객체가
    // 지정된 Key 오브젝트와 연관이 있는 View인지 아닌지 판단하는 메서드
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    // ViewPager가 현재 보여질 Item(View 객체)를 생성할 필요가 있는 때 자동으로 호출한다.
    // 뷰를 생성하고 이를 ViewPager에 추가하고, 생성한 뷰를 리턴한다.
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // ViewPager에 만들어 낼 View 객체 lnflate
        View view = mLayoutInflater.inflate(R.layout.photo_talk_all_view_item, container, false);

        ImageView imageView = (ImageView) view.findViewById(R.id.phototalk_viewFile);
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.woman);

        DLog.d(DEBUG_TAG, "#### position : "+position);

        // Read only for the log line below.
        String img_view = (String) dataMap.get("img_view"+position);

        DLog.d(DEBUG_TAG, "#### img_view : "+img_view);

        // 데이터에서 position번째 있는 이미지URL을 만든다.
        String file_name = "https://app-server.example/upload/talk/" + dataMap.get("user_id") + "/" + dataMap.get("img_name"+position);

        Glide.with(mContext)
             .load(file_name)
             .apply(RequestOptions.errorOf(R.drawable.woman))
             .into(imageView);

        // The same view is added and returned as the page key. isViewFromObject and destroyItem
        // both rely on that identity.
        container.addView(view);

        LinearLayout photo_view_close_btn = (LinearLayout) view.findViewById(R.id.photo_view_close_btn);
        photo_view_close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DLog.d(DEBUG_TAG, "## OnClick photo_view_close_btn");

                ((Activity)mContext).finish();
            }
        });

        return view;

    }
    // ViewPager에서 보이지 않는 View는 제거
    // 세번째 파라미터가 View 객체 이지만 데이터 타입이 Object여서 필요시 캐스팅해야 한다.
    @Override public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }
}
