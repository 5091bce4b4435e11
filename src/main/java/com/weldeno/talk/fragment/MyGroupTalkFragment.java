/*
 * Lists the group talk rooms the signed-in user belongs to and keeps the device's Firebase topic
 * subscriptions aligned with those rooms. getData requests the room list under code 200. The
 * handler rebuilds dataList for the adapter, then chains getMyTalkList, whose code 400 reply
 * unsubscribes and resubscribes one topic per room code. outRoom asks the server to remove the
 * user from a room, and a successful code 300 reply reloads through dataRefresh. Swipe-to-refresh
 * and activity results also lead to dataRefresh, and the bus registration made in onCreateView is
 * undone in onDestroyView.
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.common.eventbus.Subscribe;
import com.google.firebase.messaging.FirebaseMessaging;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.adapter.MyGroupTalkAdapter;
import com.weldeno.talk.nao.Nao;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.util.ActivityResultEvent;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.EventBus;
import com.weldeno.talk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class MyGroupTalkFragment extends Fragment {

    private final static String DEBUG_TAG = "##MyTalkFragment";

    private RecyclerView rv;
    private LinearLayoutManager mLinearLayoutManager;

    /**
     * Static handle set in onCreateView; it holds whichever instance created its view most
     * recently.
     */
    public static Fragment mFragment;
    private Context mContext;
    private SuperApplication superApp = null;

    private MyGroupTalkAdapter adapter = null;
    /**
     * The adapter holds this same list object. After onCreateView it is only cleared and refilled,
     * never reassigned.
     */
    private ArrayList<HashMap> dataList = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_group_talk_list, container, false);

        DLog.d(DEBUG_TAG, "#######MyTalkFragment onCreateView");
        EventBus.getInstance().register(this);

        mFragment = this;
        mContext = getActivity();
        superApp = (SuperApplication) getActivity().getApplication();

        rv = (RecyclerView) view.findViewById(R.id.rv);

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        rv.setHasFixedSize(true);
        rv.setItemViewCacheSize(20);
        rv.setDrawingCacheEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        rv.setLayoutManager(mLinearLayoutManager);

        dataList = new ArrayList<HashMap>();
        // The adapter is handed this fragment, which gives it access to the public outRoom and
        // dataRefresh methods.
        adapter = new MyGroupTalkAdapter(mContext, this, dataList);
        rv.setAdapter(adapter);

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshTalk);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // setRefreshing(false) runs right after the request starts, so the spinner hides
                // before new rows arrive. Until then the list stays empty, because dataRefresh
                // clears it first.
                if (refreshLayout.isRefreshing()){
                    dataRefresh();
                    refreshLayout.setRefreshing(false);
                    DLog.d(DEBUG_TAG, "## refreshLayout : " + 1);
                }
            }
        });

        getData();

        return view;
    }

    /**
     * Clears the visible list at once and then reloads, so the screen stays empty until the code
     * 200 reply arrives. The null check covers calls made before onCreateView has created the
     * list.
     */
    public void dataRefresh() {
        if (dataList != null) {
            dataList.clear();
            adapter.notifyDataSetChanged();
        }
        getData();
    }

    @Subscribe
    public void onActivityResultEvent(ActivityResultEvent event) {
        onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final @Nullable Intent data) {
        DLog.d(DEBUG_TAG, "########## TalkFragment onActivityResult() : " + requestCode + " / " + resultCode);

        // Request codes 2000 and 30000 trigger a reload only with RESULT_OK. Cancelled or other
        // results leave the list as it is.
        if(requestCode == 2000 && resultCode == Activity.RESULT_OK) {
            dataRefresh();

        }  else if(requestCode == 30000 && resultCode == Activity.RESULT_OK) {
            dataRefresh();
        }
    }

    @Override
    public void onDestroyView() {
        DLog.d(DEBUG_TAG, "####onDestroyView");

        EventBus.getInstance().unregister(this);
        super.onDestroyView();
    }

    /**
     * 공감톡 대화중인 리스트
     */
    private void getData() {

        try { // json Data Get
            JSONObject jsonObject;
            JSONObject clientPara;

            // Sends {clientPara: {user_id}}, and the reply is handled in the code 200 branch.
            // Exceptions are only logged; in that case getMyTalkList does not run either, because
            // it is started from that branch.
            jsonObject = new JSONObject();
            clientPara = new JSONObject();

            final String TALK_LIST_URL = "https://talk.example/" + "api/talk/inMyTalkList.json";

            clientPara.put("user_id", superApp.myUserId);
            jsonObject.put("clientPara", clientPara);

            NaoJson nJson = new NaoJson(handler, TALK_LIST_URL, mContext, true, 200);
            nJson.execute(jsonObject);
        } catch (Exception e) {
            DLog.d(DEBUG_TAG, "error : " + e.getMessage());
        }
    }

    /**
     * 방 나가기
     */
    public void outRoom(final String talk_code) {
        // The room code and user id go to the member-delete endpoint. The reply lands in the code
        // 300 branch, which reloads the list on success.
        final String REQUEST_DELETE_TALK_MEMBER = "https://talk.example/" + "api/talk/deleteTalkMember.do";

        HashMap<String, String> msgMap = new HashMap<String, String>();
        msgMap.put("talk_code", talk_code);
        msgMap.put("user_id", superApp.myUserId);

        Nao nao = new Nao(handler, REQUEST_DELETE_TALK_MEMBER, mContext, 300, true);
        nao.execute(msgMap);
    }

    /**
     * 내 대화방 리스트 (토픽 구독)
     */
    public void getMyTalkList() {
        try { // json Data Get
            JSONObject jsonObject;
            JSONObject clientPara;

            // Same request shape as getData, but for a different list and with code 400. It is
            // started from the code 200 branch rather than by the view. Exceptions are dropped
            // silently, so a failure here leaves topic subscriptions unchanged.
            jsonObject = new JSONObject();
            clientPara = new JSONObject();

            final String TALK_LIST_URL = "https://talk.example/" + "api/talk/myTalkList.json";

            clientPara.put("user_id", superApp.myUserId);
            jsonObject.put("clientPara", clientPara);

            NaoJson nJson = new NaoJson(handler, TALK_LIST_URL, mContext, false, 400);
            nJson.execute(jsonObject);
        } catch (Exception e) {

        }
    }

    /**
     * Handles every reply by msg.what, and each branch expects JSON text with a Result object
     * whose isSuccess of "01" means success. Any code other than 200, 300 or 400 shows an error
     * toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);

            if(msg.what == 200) {
                /*	json Data Get	*/
                JSONObject jsonParse = (JSONObject) JSONValue.parse(msg.obj.toString());
                JSONObject jsonResult = (JSONObject) jsonParse.get("Result");
                String isSuccess = jsonResult.get("isSuccess").toString();

                if("01".equals(isSuccess)) {
                    JSONArray arrayResult = (JSONArray) jsonResult.get("result");

                    // An empty result shows a no-chats toast and clears the list. The clear and
                    // the loop that follow then leave it empty.
                    if(arrayResult.size() <= 0) {
                        Toast.makeText(mContext, "이용중인 채팅이 없습니다!!", Toast.LENGTH_SHORT).show();
                        dataList.clear();
                        adapter.notifyDataSetChanged();
                    }

                    // The list is rebuilt from scratch on each successful load, with one map per
                    // room whose keys mirror the server field names. notifyDataSetChanged runs
                    // once for each appended row.
                    if(dataList != null) dataList.clear();
                    for(int i = 0; i < arrayResult.size(); i++) {
                        JSONObject jsonObj = (JSONObject) arrayResult.get(i);
                        DLog.d(DEBUG_TAG, "## talk_code : " + jsonObj.get("talk_code"));
                        DLog.d(DEBUG_TAG, "## user_id : " + jsonObj.get("user_id"));

                        HashMap<String, Object> dataMap = new HashMap<String, Object>();
                        dataMap.put("talk_code", jsonObj.get("talk_code"));
                        dataMap.put("talk_user_cnt", jsonObj.get("talk_user_cnt"));
                        dataMap.put("talk_user_gender", jsonObj.get("talk_user_gender"));

                        dataMap.put("title", jsonObj.get("title"));
                        dataMap.put("contents", jsonObj.get("contents"));

                        dataMap.put("user_id", jsonObj.get("user_id"));
                        dataMap.put("user_img", jsonObj.get("user_img"));

                        dataMap.put("admin_user_id", jsonObj.get("admin_user_id"));
                        dataMap.put("admin_user_mame", jsonObj.get("admin_user_mame"));
                        dataMap.put("sub_admin_user_mame", jsonObj.get("sub_admin_user_mame"));

                        dataMap.put("reg_date", jsonObj.get("reg_date"));

                        dataMap.put("in_member_yn", jsonObj.get("in_member_yn"));
                        dataMap.put("in_member_cnt", jsonObj.get("in_member_cnt"));
                        dataMap.put("msg_cnt", jsonObj.get("msg_cnt"));

                        dataList.add(dataMap);	//이용중인 챗

                        adapter.notifyDataSetChanged();
                    }
                }
                // This call is reached after any code 200 reply whose Result parses, whether or
                // not it reports success. Topic resubscription therefore follows every such list
                // load.
                getMyTalkList();

            } else if(msg.what == 300) {
                /*	json Data Get	*/
                JSONObject jsonParse = (JSONObject) JSONValue.parse(msg.obj.toString());
                JSONObject jsonResult = (JSONObject) jsonParse.get("Result");
                String isSuccess = jsonResult.get("isSuccess").toString();
                // A failed removal does nothing: no toast and no reload.
                if("01".equals(isSuccess)) {
                    dataRefresh();
                }
            } else if(msg.what == 400) {
                DLog.d(DEBUG_TAG, "400 ok : ");
                JSONObject jsonParse = (JSONObject) JSONValue.parse(msg.obj.toString());
                JSONObject jsonResult = (JSONObject) jsonParse.get("Result");
                String isSuccess = jsonResult.get("isSuccess").toString();
                if("01".equals(isSuccess)) {
                    JSONArray arrayResult = (JSONArray) jsonResult.get("result");

                    // For each room, the topic named by its trimmed talk_code is unsubscribed and
                    // then subscribed again. Firebase Messaging runs both calls asynchronously,
                    // and their outcome is not checked here. A reply other than "01" leaves the
                    // subscriptions untouched.
                    for(int i = 0; i < arrayResult.size(); i++) {
                        JSONObject jsonObj = (JSONObject) arrayResult.get(i);
                        DLog.d(DEBUG_TAG, "## talk_code : " + jsonObj.get("talk_code"));
                        DLog.d(DEBUG_TAG, "## user_id : " + jsonObj.get("user_id"));
                        DLog.d(DEBUG_TAG, "## admin_check : " + jsonObj.get("admin_check"));

                        // 대화방 코드로 토픽 재구독
                        String topic = Util.trim(jsonObj.get("talk_code"));
                        DLog.d(DEBUG_TAG, "####topic : " + Util.trim(topic));
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                        FirebaseMessaging.getInstance().subscribeToTopic(topic);
                    }
                }
            } else {
                Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
            }
        }
    };

}
