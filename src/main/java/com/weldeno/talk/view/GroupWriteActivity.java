/*
 * Bottom-sheet dialog that asks for a password and sends a request to join an existing group talk.
 * newInstance puts the talk code and password into the fragment arguments, and onCreateView reads
 * them back and wires the two buttons. Cancel reports "NO" to the listener; confirm with a
 * non-empty password calls setData, whose reply reaches handler as what 200. On "01" the listener
 * gets "YES", the sheet is dismissed and sendChatMessage records a join notice locally and on the
 * server. Listener calls are null-checked, so events are dropped unless setGroupWriteListener was
 * called first.
 */
package com.weldeno.talk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.nao.Nao;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.vo.GroupChatMsgVo;

import java.util.HashMap;

public class GroupWriteActivity extends BottomSheetDialogFragment {
    private static final String DEBUG_TAG = "##GroupWriteActivity";
    private SuperApplication superApp;
    private Context mContext;

    /**
     * Read from the arguments in onCreateView; it stays null if the fragment was created without
     * arguments.
     */
    private String mTalkCode;
    private String mTalkUserPass;
    private String point = "0";

    /** 액티비티와 프래그먼트가 인터페이스를 통해 정보를 주고받을 리스너 객체 선언 */
    private GroupWriteListener mFragmentListener;

    /** 인스턴스 생성 대신 메서드를 호출해서 생성하도록 함 */
    public static GroupWriteActivity newInstance(String talk_code, String talk_user_pass) {
        // Create a new instance and return it
        GroupWriteActivity fragment = new GroupWriteActivity();
        // Values are kept in the arguments bundle, which the framework restores when it recreates
        // the fragment.
        Bundle args = new Bundle();
        args.putString("talk_code", talk_code);
        args.putString("talk_user_pass", talk_user_pass);
        fragment.setArguments(args);

        return fragment;
    }

    /** 액티비티와 인터페이스를 통해 이벤트를 주고받을 리스너를 설정하는 메서드 */
    public void setGroupWriteListener(GroupWriteListener listener) {
        // Kept in a plain field, so a fragment recreated by the system has no listener until this
        // is called again.
        mFragmentListener = listener;
    }

    /** 프래그먼트에서 액티비티로 정보를 보내기 위한 메서드 */
    public interface GroupWriteListener {
        /** 정보를 전달하기 위한 메서드. String 타입의 문자열을 넘기기 위해 매개변수로 지정  */
        void getDataInfo(String data);
        void getView(View v);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.group_write, container, false);

        // Resizes the dialog window when the soft keyboard opens, so the password field is not
        // hidden behind it.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mContext = requireContext();
        superApp = (SuperApplication) requireActivity().getApplication();

        if (getArguments() != null) {
            // A missing key gives "" instead of null.
            mTalkCode = getArguments().getString("talk_code", "");
            mTalkUserPass = getArguments().getString("talk_user_pass", "");
        }

        DLog.d(DEBUG_TAG, "#### mTalkCode : " + mTalkCode);
        DLog.d(DEBUG_TAG, "#### mTalkUserPass : ****");

        final EditText group_pass_str = (EditText) v.findViewById(R.id.group_pass_str);

        View btn_close = v.findViewById(R.id.group_no_button);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DLog.d(DEBUG_TAG, "#### group_no_button onClick");
                if (mFragmentListener != null) {
                    /** 액티비티로 데이터를 전달하기 위해 리스너 객체의 메서드 호출. 'NO'라는 문자열을 전달 */
                    mFragmentListener.getDataInfo("NO");
                }

                dismiss();
            }
        });

        View group_yes_button = v.findViewById(R.id.group_yes_button);
        group_yes_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DLog.d(DEBUG_TAG, "#### group_yes_button onClick");
                String user_pass_text = Util.trim(group_pass_str.getText().toString());

                DLog.d(DEBUG_TAG, "#### user_pass_text : ****");
                // A blank password only shows a toast and sends no request.
                if("".equals(user_pass_text)) {
                    Toast.makeText(mContext, "비밀번호를 입력 하세요", Toast.LENGTH_SHORT).show();
                } else {
                    setData(user_pass_text);
                }
            }
        });

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (mFragmentListener != null) {
            // Hands the inflated sheet view to the host, after onCreateView has returned it.
            mFragmentListener.getView(view);
        }
    }

    /**
     * Posts the user id, gender, entered password and talk code with an empty memo; the reply
     * arrives under request code 200.
     */
    public void setData(String user_pass_text) {
        String url = "https://talk.example/" + "api/talk/insertTalkMember.do";
        HashMap msgMap = new HashMap();

        msgMap.put("user_id", superApp.myUserId);
        msgMap.put("user_gender", superApp.myUserSex);
        msgMap.put("user_pass", user_pass_text);
        msgMap.put("talk_code", mTalkCode);
        msgMap.put("memo", "");

        new Nao(handler, url, mContext, 200, true).execute(msgMap);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);
            if (msg.what == 100) {
                point = "0";
                DLog.d(DEBUG_TAG, "point : " + point);
            } else if(msg.what == 200) {
                // "01" means joined; "00" comes with an errorCode in which "0001" and "0002" each
                // show their own toast and any other code shows nothing; any other result shows
                // the send-error toast.
                String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");

                if ("01".equals(isSuccess)) {
                    Toast.makeText(mContext, "신청완료", Toast.LENGTH_SHORT).show();

                    /** 액티비티로 데이터를 전달하기 위해 리스너 객체의 메서드 호출. 'YES'라는 문자열을 전달 */
                    if (mFragmentListener != null) {
                        mFragmentListener.getDataInfo("YES");
                    }
                    dismiss();

                    // Runs after dismiss; its reply comes back as what 300, which this handler has
                    // no branch for.
                    sendChatMessage();
                } else if("00".equals(isSuccess)) {
                    String errorCode = Util.jsonParser(msg.obj.toString(), "Result", "errorCode");
                    if("0001".equals(errorCode)) {
                        Toast.makeText(mContext, "비밀번호를 확인하세요!!", Toast.LENGTH_SHORT).show();
                    } else if("0002".equals(errorCode)) {
                        Toast.makeText(mContext, "강퇴되어 참여가 불가능 합니다!!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, "전송 오류!!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Saves the join notice to the local database first, marked read, then posts the same text to
     * the server; an exception at any step is only logged.
     */
    public void sendChatMessage() {
        try {
            String nowTime = Util.getCurrentDate("yyyy-MM-dd HH:mm:ss");
            GroupChatMsgVo vo = new GroupChatMsgVo();
            vo.setType((byte) 1);
            vo.setTalk_code(mTalkCode);
            vo.setMemo(superApp.myUserName + "님이 가입하였습니다");
            vo.setUser_id(superApp.myUserId);
            vo.setReg_date(nowTime);
            vo.setRead_yn("Y");
            DLog.d(DEBUG_TAG, "vo :" + vo);
            superApp.mDbManager.setGroupMessage(vo);

            String url = "https://talk.example/" + "api/talk/insertGroupChatMsg.do";

            HashMap msgMap = new HashMap();
            msgMap.put("talk_code", mTalkCode);
            msgMap.put("talk_seq", "0");
            msgMap.put("user_id", superApp.myUserId);
            msgMap.put("file_name", "");
            msgMap.put("memo", superApp.myUserName + "님이 가입하였습니다");

            new Nao(handler, url, mContext, 300).execute(msgMap);
        } catch (Exception e) {
            Log.e(DEBUG_TAG, "send msg error : " + e.getMessage());
        }
    }

}
