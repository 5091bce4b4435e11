/*
 * Shows the signed-in user's received message conversations in a swipe-refreshable list, and keeps
 * the local message store and launcher badge in step with the server. onCreateView connects the
 * RecyclerView to a MessageAdapter that shares messageList and the handler, then calls getData,
 * whose JSON request is answered in the handler's code 100 branch. The handler also takes code 200
 * and 300 replies from delete requests, reloading the list on success and refreshing the badge
 * through HomeActivity. Activity results reach the fragment through the event bus. The fragment
 * joins the bus in onCreateView and leaves it in onDestroyView, so those two calls must stay
 * paired.
 */
package com.weldeno.talk.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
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
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.adapter.MessageAdapter;
import com.weldeno.talk.nao.Nao;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.util.ActivityResultEvent;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.EventBus;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.view.HomeActivity;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class MessageFragment extends Fragment implements View.OnClickListener {

    private static final String DEBUG_TAG = "##MessageFragment";

    private RecyclerView rv;
    private LinearLayoutManager mLinearLayoutManager;

    /**
     * Static handle set in onCreateView; it holds whichever instance created its view most
     * recently.
     */
    public static Fragment mFragment;
    private Context mContext;
    private SuperApplication superApp = null;

    private MessageAdapter adapter = null;
    /**
     * The adapter holds this same list object. The handler clears and refills it rather than
     * replacing it, so the adapter keeps seeing the updates.
     */
    private ArrayList<HashMap> messageList = null;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_list, container, false);

        DLog.d(DEBUG_TAG, "## onCreateView");
        // Registering here and unregistering in onDestroyView limits bus delivery of activity
        // results to the lifetime of this view.
        EventBus.getInstance().register(this);

        mContext = getActivity();
        mFragment = this;
        // The application object carries the user id, GPS flag, coordinates and local database
        // manager that the requests and handler branches below depend on.
        superApp = (SuperApplication) getActivity().getApplication();

        rv = (RecyclerView) view.findViewById(R.id.message_rv);

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        rv.setHasFixedSize(true);
        rv.setItemViewCacheSize(20);
        rv.setDrawingCacheEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        rv.setLayoutManager(mLinearLayoutManager);

        messageList = new ArrayList<>();
        // The adapter gets the same handler, so requests it starts can report back into
        // handleMessage below.
        adapter = new MessageAdapter(mContext, handler, messageList);
        rv.setAdapter(adapter);

        getData();
        // Clears the launcher badge and the pending notification as soon as the list is shown.
        removeNotification();

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshMessage);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Acts only while the spinner is showing. setRefreshing(false) runs right after
                // the request starts, so the spinner stops before the reply arrives, and the list
                // changes later in the handler.
                if (refreshLayout.isRefreshing()){
                    getData();
                    refreshLayout.setRefreshing(false);
                    DLog.d(DEBUG_TAG, "## refreshLayout : " + 1);
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * 공감톡 받은 메시지 리스트
     */
    public void getData() {
        try { // json Data Get
            JSONObject jsonObject;
            JSONObject clientPara;

            // Builds {clientPara: {user_id, gps_yn, my_lat, my_lon}} and sends it off the main
            // thread; the reply is handled in the code 100 branch. Any exception while building or
            // starting the request is dropped silently, which leaves the current list as it is.
            jsonObject = new JSONObject();
            clientPara = new JSONObject();

			/*	json parameter */
            final String MY_MESSAGE_LIST_URL = "https://talk.example/" + "api/talk/myMsgList.do";
            clientPara.put("user_id", superApp.myUserId); // 나의 고유 사용자 아이디
            clientPara.put("gps_yn", superApp.myGpsYn);
            clientPara.put("my_lat", superApp.myLat);
            clientPara.put("my_lon", superApp.myLng);

            jsonObject.put("clientPara", clientPara);

            NaoJson nJson = new NaoJson(handler, MY_MESSAGE_LIST_URL, mContext, true, 100);
            nJson.execute(jsonObject);
        } catch (Exception e) {
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            default:
                break;
        }
    }

    /**
     * 대화 리스트 완전 삭제
     */
    private void createMessage(final String user_id) {
        final AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
        ad.setTitle("대화삭제");
        ad.setMessage("모든 대화가 삭제 됩니다");
        // Confirming sends only the user id to the delete-all endpoint, and the reply is handled
        // in the code 300 branch. The negative button just closes the dialog.
        ad.setPositiveButton("예", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                final String REQUEST_CHATTING_OUT = "https://talk.example/" + "api/talk/messageAllDelete.do";

                HashMap<String, String> msgMap = new HashMap<String, String>();
                msgMap.put("user_id", superApp.myUserId);
                new Nao(handler, REQUEST_CHATTING_OUT, mContext, 300, true).execute(msgMap);
            }
        });
        ad.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        ad.create();
        ad.show();
    }

    /**
     * Single dispatch point for request replies, keyed by msg.what: 100 is the list load, 200 a
     * single delete and 300 the delete-all. Each branch expects msg.obj to be JSON text with a
     * Result object holding isSuccess, where "01" means success. Replies with any other code are
     * ignored.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg){
            DLog.d(DEBUG_TAG, "handler : " + msg);

            if (msg.what == 100) {
				/*	json Data Get	*/
                JSONObject jsonParse = (JSONObject) JSONValue.parse(msg.obj.toString());
                JSONObject jsonResult = (JSONObject) jsonParse.get("Result");
                String isSuccess = jsonResult.get("isSuccess").toString();

                if("01".equals(isSuccess)){

                    JSONArray arrayResult = (JSONArray) jsonResult.get("result");
                    DLog.d(DEBUG_TAG, "#########arrayResult : " + arrayResult.size());

                    // An empty server list means no conversations remain, so the screen, the local
                    // message table and the badge are all reset to match. getMessageAllCnt is read
                    // here only for logging.
                    if(arrayResult.size() <= 0) {
                        messageList.clear();
                        adapter.notifyDataSetChanged();

                        //DB 삭제
                        superApp.mDbManager.deleteAllMsg();
                        String myCnt = superApp.mDbManager.getMessageAllCnt();
                        DLog.d(DEBUG_TAG, "#########myCnt : " + myCnt);

                        ((HomeActivity)mContext).setBadge();

                    } else {
                        // The list is rebuilt from scratch on each successful load, so rows never
                        // pile up across refreshes. Each row copies the server fields into a map
                        // under the same key names for the adapter.
                        messageList.clear();
                        for(int i = 0; i < arrayResult.size(); i++){
                            JSONObject jsonObj = (JSONObject) arrayResult.get(i);
                            HashMap<String, Object> dataMap = new HashMap<String, Object>();;

                            dataMap.put("user_name", jsonObj.get("user_name"));
                            dataMap.put("user_id", jsonObj.get("user_id"));
                            dataMap.put("user_sex", jsonObj.get("user_sex"));
                            dataMap.put("user_age", jsonObj.get("user_age"));
                            dataMap.put("seq", jsonObj.get("seq"));

                            dataMap.put("confirm", jsonObj.get("confirm"));
                            dataMap.put("memo", jsonObj.get("memo"));
                            dataMap.put("chat_point", jsonObj.get("chat_point"));
                            dataMap.put("point_user_id", jsonObj.get("point_user_id"));
                            dataMap.put("mode", jsonObj.get("mode"));
                            dataMap.put("user_img", jsonObj.get("user_img"));
                            dataMap.put("talk_img", jsonObj.get("talk_img"));
                            dataMap.put("cam_img", jsonObj.get("cam_img"));
                            dataMap.put("user_bbs_point", jsonObj.get("user_bbs_point"));

                            dataMap.put("days", jsonObj.get("days"));
                            dataMap.put("times", jsonObj.get("times"));
                            dataMap.put("locale", jsonObj.get("locale"));
                            dataMap.put("locale_name", jsonObj.get("locale_name"));
                            dataMap.put("lat", jsonObj.get("lat"));
                            dataMap.put("km", jsonObj.get("km"));

                            //db 읽지 않은 카운트 가져오기
                            dataMap.put("msg_cnt", superApp.mDbManager.getMessageCnt(""+jsonObj.get("seq")));

                            messageList.add(dataMap);	//받은 쪽지함 리스트

                            adapter.notifyDataSetChanged();
                            DLog.d(DEBUG_TAG, "## dataMap : " + dataMap);

                        }
                    }

                } else {
                    // Any isSuccess other than "01" keeps the old list and only shows an error
                    // toast.
                    Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 200){
                // On success the list is reloaded through getData. The badge is refreshed after
                // every code 200 reply, including a reported failure.
                String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                if("01".equals(isSuccess)){
                    Toast.makeText(mContext, "선택한 대화가 삭제됨!!", Toast.LENGTH_SHORT).show();
                    getData();
                }

                ((HomeActivity)mContext).setBadge();

            } else if (msg.what == 300) {
                String isSucess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                if ("01".equals(isSucess)) {
                    Toast.makeText(mContext, "전체 대화가 삭제됨!!", Toast.LENGTH_SHORT).show();

                    //모든 데이터 삭제
                    superApp.mDbManager.updateAllMsg();
                    superApp.mDbManager.deleteAllMsg();

                    getData();
                }

                ((HomeActivity)mContext).setBadge();
            }
        }
    };

    @Subscribe
    public void onActivityResultEvent(ActivityResultEvent event){
        onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DLog.d(DEBUG_TAG, "########## MessageFragment onActivityResult() : " + requestCode + " / " + resultCode);

        // Only request code 88000 with RESULT_OK is handled. A "chat_out" or "msg_delete" result
        // reloads the list, and any other result string is ignored. The super call runs in every
        // case.
        if(requestCode == 88000 && resultCode == Activity.RESULT_OK) {
            String resultStr = data.getStringExtra("result");

            DLog.d(DEBUG_TAG, "#### onActivityResult : " + resultStr);

            if("chat_out".equals(resultStr)) {
                getData();
            }else if("msg_delete".equals(resultStr)) {
                getData();
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        DLog.d(DEBUG_TAG, "####onDestroyView");

        EventBus.getInstance().unregister(this);
        super.onDestroyView();
    }

    public void removeNotification() {
        //알림 삭제
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        ShortcutBadger.removeCount(mContext); //숫자 리셋
        notificationManager.cancel(4097);
    }

}
