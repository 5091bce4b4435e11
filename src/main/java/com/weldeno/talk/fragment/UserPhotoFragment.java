/*
 * Shows one user's photos as a three-column grid inside UserAllViewActivity, whose user_id field
 * names the user. getUserPhotoList posts that id and the current user's id through NaoJson,
 * together with the handler and message code 100. The handler appends one map per returned photo
 * to photoList, the list shared with PhotoTalkViewAdapter. Two layouts switch between an
 * empty-state area and the grid, depending on whether the reply has any photos. Swipe-to-refresh
 * clears the list before fetching again, since the handler only appends.
 */
package com.weldeno.talk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.adapter.PhotoTalkViewAdapter;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.view.UserAllViewActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class UserPhotoFragment extends Fragment implements View.OnClickListener {
    private static final String DEBUG_TAG = "##"+UserPhotoFragment.class.getSimpleName();

    private Context mContext;
    private SuperApplication superApp = null;

    private RecyclerView rv;
    private PhotoTalkViewAdapter adapter = null;
    private ArrayList<HashMap> photoList = null;
    private String to_user_id, to_user_name, to_user_sex, end_date, seq, recommend_cnt;
    private LinearLayout user_photo_area_none, user_photo_area_view;

    /**
     * Created when the fragment is constructed, on that thread's looper; the views it touches are
     * assigned in onCreateView, so it relies on replies arriving after that.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            DLog.d(DEBUG_TAG,"handler : "+msg);

            // 게시판 글 갱신 시
            if (msg.what == 100) {
                // The reply is parsed here to reach the result array, while isSuccess is read
                // separately through Util.jsonParser along the Result, then isSuccess path.
                JSONObject jsonObject = (JSONObject) JSONValue.parse(msg.obj.toString());
                JSONObject jsonResult = (JSONObject) jsonObject.get("Result");
                String isSuccess = Util.jsonParser(msg.obj.toString(),"Result", "isSuccess");

                // Only "01" counts as success; other values leave both areas and the list as they
                // were.
                if ("01".equals(isSuccess)) {
                    JSONArray arrayResult = (JSONArray) jsonResult.get("dataList");
                    DLog.d(DEBUG_TAG, "#### arrayResult : "+arrayResult.size());

                    // An empty dataList shows the empty-state area, hides the grid and adds
                    // nothing.
                    if (arrayResult.size() <= 0) {
                        user_photo_area_none.setVisibility(View.VISIBLE);
                        user_photo_area_view.setVisibility(View.GONE);
                    } else {
                        user_photo_area_view.setVisibility(View.VISIBLE);
                        user_photo_area_none.setVisibility(View.GONE);

                        for (int i = 0; i < arrayResult.size(); i++) {
                            JSONObject jsonObj = (JSONObject)arrayResult.get(i);
                            DLog.d(DEBUG_TAG, "## board_key : "+jsonObj.get("board_key"));

                            HashMap dataMap = new HashMap<String, String>();
                            dataMap.put("seq", jsonObj.get("seq"));
                            dataMap.put("board_key", jsonObj.get("board_key"));
                            dataMap.put("user_id", jsonObj.get("user_id"));
                            dataMap.put("img_name", jsonObj.get("img_name"));
                            dataMap.put("reg_date", jsonObj.get("reg_date"));
                            dataMap.put("end_date", jsonObj.get("end_date"));
                            // to_user_id comes from the host activity, not from the row, while the
                            // name and sex come from the row's user_name and user_sex keys.
                            dataMap.put("to_user_id", to_user_id);
                            dataMap.put("to_user_name", jsonObj.get("user_name"));
                            dataMap.put("to_user_sex", jsonObj.get("user_sex"));

                            // Rows are appended and never replaced: three photos on a fresh list
                            // give size three, and a second call without clearing would give six.
                            photoList.add(dataMap);
                            adapter.notifyDataSetChanged();
                        }
                    }

                }

            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.user_photo_list, container, false);

        mContext = getActivity();
        superApp = (SuperApplication) getActivity().getApplication();
        // The host must be UserAllViewActivity, or this cast throws; the id must be read before
        // getUserPhotoList runs below.
        to_user_id = ((UserAllViewActivity)mContext).user_id;
        DLog.d(DEBUG_TAG, "#### to_user_id : "+to_user_id);

        user_photo_area_none = (LinearLayout)view.findViewById(R.id.user_photo_area_none);
        user_photo_area_view = (LinearLayout)view.findViewById(R.id.user_photo_area_view);

        rv = view.findViewById(R.id.user_photo_rv);

        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 3);
        rv.setLayoutManager(layoutManager);
        rv.setItemAnimator(null);

        // The adapter is given this same list, so the handler's additions show after each
        // notifyDataSetChanged.
        photoList = new ArrayList<HashMap>();
        adapter = new PhotoTalkViewAdapter(mContext, photoList);

        rv.setAdapter(adapter);

        final SwipeRefreshLayout refreshLayout = view.findViewById(R.id.swipeRefreshUserPhoto);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // 스와이프시 새로고침 이벤트 발생
                if (refreshLayout.isRefreshing())
                {

                    // Cleared and redrawn first because the handler appends; the spinner is then
                    // hidden right away rather than when the reply arrives.
                    photoList.clear();
                    adapter.notifyDataSetChanged();
                    getUserPhotoList();
                    refreshLayout.setRefreshing(false);
                    DLog.d(DEBUG_TAG, "## refreshLayout : " + 1);
                }
            }
        });

        // Initial load; the list was just created empty, so no clear is needed.
        getUserPhotoList();

        return view;
    }

    public void getUserPhotoList() {

        try {

            JSONObject jsonObject = new JSONObject();
            JSONObject clientPara = new JSONObject();

            String url = "https://app-server.example/";
            url = url + "api/talk/getUserPhotoList.json";

            // user_id is the profile being viewed, and my_user_id is the signed-in user taken from
            // the application object.
            clientPara.put("user_id", to_user_id);
            clientPara.put("my_user_id", superApp.myUserId);

            jsonObject.put("clientPara", clientPara);

            new NaoJson(handler,url,mContext, true, 100).execute(jsonObject);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            default:
                break;
        }
    }
}
