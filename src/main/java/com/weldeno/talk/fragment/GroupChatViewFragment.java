/*
 * Shows one group talk post, identified by talk_code, and lets the user either join it or open its
 * chat room. onCreateView reads talk_code from the arguments, binds the views and calls getData,
 * which sends a JSON request through NaoJson together with handler and the code 100. The handler
 * parses the reply, fills in the title, contents, member count, creation date and image, and shows
 * one of the two buttons while hiding the other, depending on in_member_yn. The join button opens
 * a GroupWriteActivity bottom sheet that reports back through getDataInfo, and the room button
 * starts GroupChatActivity; a "YES" from the sheet and OK results with codes 90000 or 80000 all
 * call getData again. Each reply overwrites talk_code, talk_pass and the member fields.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.bumptech.glide.Glide;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.util.ActivityResultEvent;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.EventBus;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.view.GroupChatActivity;
import com.weldeno.talk.view.GroupWriteActivity;
import com.weldeno.talk.view.HomeActivity;
import com.squareup.otto.Subscribe;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class GroupChatViewFragment extends Fragment implements View.OnClickListener, GroupWriteActivity.GroupWriteListener {

    private static final String DEBUG_TAG = "##GroupChatViewFragment";

    private Context mContext;
    private SuperApplication superApp;

    private ImageView chat_view_image = null;
    private TextView chat_view_title = null;
    private TextView chat_view_contents = null;
    private TextView chat_view_info = null;
    private TextView chat_view_info2 = null;
    private TextView chat_view_image_yn = null;
    private BootstrapButton chat_in_yes_btn = null;
    private BootstrapButton chat_room_yes_btn = null;

    /**
     * Static reference that onCreateView sets to the instance whose view was created most
     * recently.
     */
    public static Fragment mFragment;

    /**
     * Membership value from the last reply; the handler parses it as an integer to pick which
     * button is visible.
     */
    private String in_member_yn = "";
    private String talk_code = "";             // 글번호
    private String talk_user_cnt = "0";         // 인원 제한
    private String talk_pass = "";              // 비밀번호
    private String in_member_cnt = "0";         // 채팅방에 있는 멤버
    
    /**
     * Stores talk_code in the arguments under "arg_talk_code" so it survives fragment recreation;
     * onCreateView reads it back, falling back to an empty string.
     */
    public static GroupChatViewFragment newInstance(String talk_code) {
        GroupChatViewFragment fragment = new GroupChatViewFragment();
        Bundle args = new Bundle();
        args.putString("arg_talk_code", talk_code);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_chat_view, container, false);
        DLog.d(DEBUG_TAG, "onCreateView");
        // 이벤트 리스너 등록.
        EventBus.getInstance().register(this);

        mContext = getActivity();
        mFragment = this;
        // The cast requires the application class to be SuperApplication.
        superApp = (SuperApplication) getActivity().getApplication();

        if (getArguments() != null) {
            // getArguments, 번들로 보내준 데이터 가져옴
            talk_code = getArguments().getString("arg_talk_code", "");
        }
        DLog.d(DEBUG_TAG, "##########talk_code : "+talk_code);

        chat_view_image =(ImageView)view.findViewById(R.id.chat_view_image);
        chat_view_title =(TextView)view.findViewById(R.id.chat_view_title);
        chat_view_contents =(TextView)view.findViewById(R.id.chat_view_contents);
        chat_view_image_yn =(TextView)view.findViewById(R.id.chat_view_image_yn);
        chat_view_info =(TextView)view.findViewById(R.id.chat_view_info);
        chat_view_info2 =(TextView)view.findViewById(R.id.chat_view_info2);
        chat_in_yes_btn =(BootstrapButton)view.findViewById(R.id.chat_in_yes_btn);
        chat_room_yes_btn =(BootstrapButton)view.findViewById(R.id.chat_room_yes_btn);
        chat_in_yes_btn.setOnClickListener(this);
        chat_room_yes_btn.setOnClickListener(this);

        getData(talk_code); // 게시글 데이터 가져오기

        return view;
    }

    // 게시글 데이터 가져오기
    public void getData(String talk_code) {
        // The body nests talk_code and the current user id under clientPara; the 100 passed to
        // NaoJson matches the what code that the handler treats as the post reply.
        JSONObject jsonObject = new JSONObject();
        JSONObject clientPara = new JSONObject();
        String url = "https://talkserver.example/" + "api/talk/getGroupTalk.json";
        clientPara.put("talk_code", talk_code);
        clientPara.put("user_id", superApp.myUserId);
        jsonObject.put("clientPara", clientPara);
        new NaoJson(handler, url, mContext, true, 100).execute(jsonObject);
    }


    @Override
    public void onClick(View v) {
        Intent it = null;
        switch (v.getId()) {
            // 확인
            case R.id.chat_in_yes_btn:
                // Passes talk_pass from the last reply, which is still the empty default if no
                // reply has arrived yet.
                GroupWriteActivity bottomSheet= GroupWriteActivity.newInstance(talk_code, talk_pass);
                // A non-cancelable sheet cannot be dismissed by back press or an outside touch, so
                // it has to close itself.
                bottomSheet.setCancelable(false);
                // Registering this fragment lets the sheet call getDataInfo, which reloads the
                // post when the status is "YES".
                bottomSheet.setGroupWriteListener(this);
                bottomSheet.show(getParentFragmentManager(), bottomSheet.getTag());
                break;
            // 채팅방 이동
            case R.id.chat_room_yes_btn:
                ((HomeActivity)requireActivity()).removeGroupBadge(talk_code);
                // The cast above requires the host to be HomeActivity; the group badge for this
                // talk is removed before the room opens.
                it = new Intent(mContext, GroupChatActivity.class);
                it.putExtra("talk_code", talk_code);
                ((Activity)mContext).startActivityForResult(it, 90000);
                break;

        }
    }


    @Override
    public void onDestroyView() {
        DLog.d(DEBUG_TAG, "####onDestroyView");
        // Pairs with the register call in onCreateView so the bus stops calling this fragment
        // after its views are destroyed.
        EventBus.getInstance().unregister(this);
        super.onDestroyView();
    }

    /**
     * Otto 이벤트를 처리
     */
    @Subscribe
    public void onActivityResultEvent(ActivityResultEvent event) {
        // Passes the event's fields into onActivityResult so results from the bus share the same
        // handling.
        onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DLog.d(DEBUG_TAG, "########## PhotoTalkFragment onActivityResult() : " + requestCode+" / "+resultCode);
        // A reload after 90000 needs RESULT_OK and non-null data; after 80000 it is also skipped
        // when the "result" extra equals "delete_ok"; any other request code or result code does
        // nothing.
        if (requestCode == 90000 && resultCode == Activity.RESULT_OK) {
            if(data != null) {
                String resultStr = data.getStringExtra("result");
                DLog.d(DEBUG_TAG, "#### MyMakeChatListActivity onActivityResult : " + resultStr);
                getData(talk_code); // 게시글 데이터 가져오기
            }
        }else if (requestCode == 80000 && resultCode == Activity.RESULT_OK) {
            if(data != null) {
                String resultStr = data.getStringExtra("result");
                DLog.d(DEBUG_TAG, "#### MyMakeChatListActivity onActivityResult : " + resultStr);
                if(!"delete_ok".equals(resultStr)) {
                    getData(talk_code); // 게시글 데이터 가져오기
                }
            }
        }
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "####handler : " + msg);
            // A reply that arrives after the fragment is detached is dropped, so the views and
            // mContext are not touched without a host.
            if (!isAdded()) return;
            // 게시글 상세 보기
            if(msg.what == 100) {
                // The reply text must be a JSON object whose Result object holds isSuccess; any
                // value other than "00" takes this branch, and every field read below must then be
                // present under result.
                JSONObject sobj = (JSONObject) JSONValue.parse(msg.obj.toString());
                JSONObject resultList = (JSONObject) sobj.get("Result");
                String isSuccess = resultList.get("isSuccess").toString();
                if(!"00".equals(isSuccess)) {
                    JSONObject result = (JSONObject) resultList.get("result");
                    // 게시글
                    talk_code = result.get("talk_code").toString();
                    String title = result.get("title").toString();
                    String contents = result.get("contents").toString();
                    String user_img = result.get("user_img").toString();
                    talk_user_cnt = result.get("talk_user_cnt").toString();
                    talk_pass = result.get("talk_pass").toString();
                    String user_id = result.get("user_id").toString();
                    in_member_cnt = result.get("in_member_cnt").toString();
                    in_member_yn = result.get("in_member_yn").toString();
                    String reg_date = result.get("reg_date").toString();


                    DLog.d(DEBUG_TAG, "####handler in_member_cnt : "+in_member_cnt);
                    DLog.d(DEBUG_TAG, "####handler in_member_yn : "+in_member_yn);
                    // in_member_yn must be numeric: "1" shows the room button and hides the join
                    // button, while "0" does the reverse.
                    if(Integer.parseInt(in_member_yn) > 0) {
                        chat_room_yes_btn.setVisibility(View.VISIBLE);
                        chat_in_yes_btn.setVisibility(View.GONE);
                    }else {
                        chat_room_yes_btn.setVisibility(View.GONE);
                        chat_in_yes_btn.setVisibility(View.VISIBLE);
                    }
                    chat_view_title.setText(title);
                    chat_view_contents.setText(contents);
                    chat_view_info.setText("참여인원 : "+in_member_cnt+"인 참여중");
                    chat_view_info2.setText("생성일 : "+reg_date);
                    DLog.d(DEBUG_TAG, "####user_img : "+user_img);
                    // 이미지
                    if("".equals(Util.trim(user_img))) {
                        chat_view_image_yn.setVisibility(View.VISIBLE);
                    }else {
                        chat_view_image_yn.setVisibility(View.GONE);
                        String url = "https://talkserver.example//upload/talk/group/thum/thum_"+Util.trim(user_img);
                        // skipMemoryCache(true) keeps Glide from serving this image from its
                        // memory cache, so a reload after a refresh fetches it again; the disk
                        // cache is still used.
                        Glide.with(mContext).load(url).skipMemoryCache(true).into(chat_view_image);
                    }
                    DLog.d(DEBUG_TAG, "####user_id : "+user_id);
                    DLog.d(DEBUG_TAG, "####superApp.myUserId : "+superApp.myUserId);
                }
            }
        }
    };


    @Override
    public void getView(View ve) {
        DLog.d(DEBUG_TAG, "##########getView : "+ve);
    }

    @Override
    public void getDataInfo(String status) {
        DLog.d(DEBUG_TAG, "##########getDataInfo : "+status);
        // Only the status "YES" reloads the post; any other status leaves the shown data
        // unchanged.
        if("YES".equals(status)) {
            getData(talk_code); // 게시글 데이터 가져오기
        }
    }
}
