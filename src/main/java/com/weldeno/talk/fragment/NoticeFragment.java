/*
 * Shows the notice list. On view creation it builds a vertical RecyclerView over noticeList, then
 * posts the current user's id to the notice list endpoint through NaoJson, together with the
 * handler and the message code 100. The handler rebuilds noticeList from the JSON reply and
 * notifies NoticeAdapter, which was given that same list. While its view exists the fragment is
 * subscribed to the event bus, and it forwards activity result events to onActivityResult, which
 * only logs them.
 */
package com.weldeno.talk.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.adapter.NoticeAdapter;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.util.ActivityResultEvent;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.EventBus;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class NoticeFragment extends Fragment {
    private static final String DEBUG_TAG = "##"+NoticeFragment.class.getSimpleName();

    /**
     * Static reference to the most recently created instance, overwritten each time onCreateView
     * runs.
     */
    public static Fragment mFragment;
    private Context mContext;
    private SuperApplication superApp = null;

    private RecyclerView rv;
    private LinearLayoutManager mLinearLayoutManager;
    private NoticeAdapter adapter = null;
    private ArrayList<HashMap> noticeList = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notice_list, container, false);

        DLog.d(DEBUG_TAG, "#######TalkFragment onCreateView");

        // Paired with the unregister in onDestroyView, so the subscription lasts only while the
        // view exists and a recreated view registers again.
        EventBus.getInstance().register(this);
        mFragment = this;
        mContext = getActivity();
        // Must be set before getNotice runs below, because the request reads myUserId from it.
        superApp = (SuperApplication) getActivity().getApplication();

        noticeList = new ArrayList<>();
        noticeList.clear();

        mLinearLayoutManager = new LinearLayoutManager(mContext);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        rv = view.findViewById(R.id.notice_rv);
        rv.setHasFixedSize(true);
        // 항목 길이가 변경될 염려가 없으므로 최적화
        rv.setItemViewCacheSize(20);
        // 드로링 캐시 사용으로 최적화

        rv.setDrawingCacheEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        rv.setLayoutManager(mLinearLayoutManager);
        // The adapter receives the same list object the handler later clears and fills, so the
        // list must exist before this line.
        adapter = new NoticeAdapter(mContext, noticeList);
        rv.setAdapter(adapter);

        // Started only after the adapter is attached, so the handler's notifyDataSetChanged calls
        // reach a ready adapter.
        getNotice();

        return view;
    }

    @Subscribe
    public void onActivityResultEvent(ActivityResultEvent event) {
        // Activity results delivered through the bus are routed into the normal onActivityResult
        // override, which here only logs the two codes.
        onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DLog.d(DEBUG_TAG, "########## TalkFragment onActivityResult() : "+requestCode+" / "+resultCode);
    }

    @Override
    public void onDestroyView() {
        DLog.d(DEBUG_TAG, "####onDestroyView");
        EventBus.getInstance().unregister(this);

        super.onDestroyView();
    }

    private void getNotice() {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject clientPara = new JSONObject();

            String url = "https://app-server.example/";
            url = url + "api/talk/noticeList.json";

            // The request body has the shape {"clientPara":{"user_id":...}}, with the id taken
            // from the application object.
            clientPara.put("user_id", superApp.myUserId);

            jsonObject.put("clientPara", clientPara);

            // Passes the handler and the code 100; the handler below acts only on messages whose
            // what equals 100.
            new NaoJson(handler,url,mContext, true, 100).execute(jsonObject);

        } catch (Exception e) {
            DLog.d(DEBUG_TAG,"error : "+e.getMessage());
        }
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment, which lets it touch the adapter and show toasts.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            DLog.d(DEBUG_TAG,"handler : "+msg);

            // 게시판 글 갱신 시
            if (msg.what == 100) {
                // Emptied before parsing, so each reply replaces the whole list instead of
                // appending to it.
                noticeList.clear();

                JSONObject jsonObject = (JSONObject) JSONValue.parse(msg.obj.toString());
                JSONObject jsonResult = (JSONObject) jsonObject.get("Result");

                String isSuccess = jsonResult.get("isSuccess").toString();

                // Only the string "01" in Result.isSuccess counts as success; any other value
                // skips the rebuild.
                if ("01".equals(isSuccess)) {

                    JSONArray arrayResult = (JSONArray) jsonResult.get("result");

                    // An empty result array shows a toast and redraws the now empty list; the loop
                    // below then runs zero times.
                    if(arrayResult.size() <= 0) {
                        Toast.makeText(mContext, "공지사항이 없습니다!!", Toast.LENGTH_SHORT).show();
                        noticeList.clear();
                        adapter.notifyDataSetChanged();
                    }
                    for (int i=0; i<arrayResult.size(); i++) {
                        JSONObject jsonObj = (JSONObject)arrayResult.get(i);
                        DLog.d(DEBUG_TAG, "## name : "+jsonObj.get("user_name"));
                        DLog.d(DEBUG_TAG, "## user_id : "+jsonObj.get("user_id"));

                        // Only title, view_cnt, reg_date and seq are copied into each row; the
                        // logged user fields are not stored. For a reply with two entries the list
                        // ends with two maps and the adapter is notified twice.
                        HashMap dataMap = new HashMap<String, String>();
                        dataMap.put("title", jsonObj.get("title"));
                        dataMap.put("view_cnt", jsonObj.get("view_cnt"));
                        dataMap.put("reg_date", jsonObj.get("reg_date"));
                        dataMap.put("seq", jsonObj.get("seq"));

                        noticeList.add(dataMap);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };
}
