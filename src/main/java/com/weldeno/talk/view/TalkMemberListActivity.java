/*
 * Lists the members who joined the talk named by the talk_code intent extra. onCreate sets up the
 * toolbar and a vertical RecyclerView whose adapter is built on dataList, then calls getData.
 * getData posts {"clientPara":{"talk_code":...}} through NaoJson, and the reply returns to the
 * handler as message 100. The handler copies each row into dataList as a map and notifies the
 * adapter. reload clears the list and fetches again. finish hands a "save_out" result back only
 * when the caller is in this app's package.
 */
package com.weldeno.talk.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.adapter.TalkMemberListAdapter;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.util.DLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class TalkMemberListActivity extends AppCompatActivity {
    private static final String DEBUG_TAG = "##TalkMemberListActivity";

    private SuperApplication superApp = null;
    private Context mContext;

    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView rv;

    private TalkMemberListAdapter adapter = null;
    /**
     * The adapter is created with this list, and the handler and reload change it in place rather
     * than assigning a new list.
     */
    private ArrayList<HashMap> dataList = null;

    private String talk_code = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.talk_member_list);

        superApp = (SuperApplication) getApplicationContext();
        mContext = this;

        Toolbar toolbar = (Toolbar)findViewById(R.id.talk_member_list_toolbar);
        toolbar.setTitleTextColor(superApp.textColor);
        toolbar.setTitle("가입유저 목록");
        toolbar.showOverflowMenu();
        setSupportActionBar(toolbar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        // The intent must carry extras, or getExtras() returns null here; talk_code is the only
        // request parameter.
        talk_code = getIntent().getExtras().getString("talk_code");

        dataList = new ArrayList<HashMap>();

        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        rv = (RecyclerView) findViewById(R.id.talk_member_list_rv);
        rv.setHasFixedSize(true);
        rv.setItemViewCacheSize(20);
        rv.setDrawingCacheEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        rv.setLayoutManager(mLinearLayoutManager);

        adapter = new TalkMemberListAdapter(mContext, dataList, this);
        rv.setAdapter(adapter);

        // The fetch starts only after the adapter exists, because the handler notifies it as rows
        // arrive.
        getData();
    }

    /**
     * Handles the NaoJson reply tagged with what 100 in getData; other message codes are ignored.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            DLog.d(DEBUG_TAG, "@@@@handler : " + msg);
            
            if(msg.what == 100) {
                
                JSONObject json = (JSONObject)JSONValue.parse(msg.obj.toString());
                // Each step tolerates null. Text that is not JSON, or that lacks "Result", leaves
                // isSuccess as "". A missing isSuccess becomes "null" through String.valueOf. In
                // both cases the "01" check fails and the list is left untouched.
                JSONObject jsonResult = json == null ? null : (JSONObject) json.get("Result");

                String isSuccess = jsonResult == null ? "" : String.valueOf(jsonResult.get("isSuccess"));
                
                // Only "01" counts as success here; the rows are read from the lowercase "result"
                // array inside "Result".
                if("01".equals(isSuccess)) {
                    
                    JSONArray arrayResult = (JSONArray) jsonResult.get("result");
                    
                    // An empty array clears any rows already shown and shows the no-members toast;
                    // the loop below then runs zero times.
                    if(arrayResult.size() <= 0) {
                        Toast.makeText(mContext, "가입한 유저가 없습니다!!", Toast.LENGTH_SHORT).show();

                        /** 어댑터 갱신 **/
                        dataList.clear();
                        adapter.notifyDataSetChanged();
                    }
                    
                    // Rows are appended to whatever dataList already holds, so a repeat fetch must
                    // start from a cleared list, as reload does, or rows are duplicated.
                    for (int i = 0; i < arrayResult.size(); i++) {
                        
                        JSONObject jsonObj = (JSONObject) arrayResult.get(i);
                        DLog.d(DEBUG_TAG, "## talk_code : " + jsonObj.get("talk_code"));
                        DLog.d(DEBUG_TAG, "## user_id : " + jsonObj.get("user_id"));

                        // Keys absent from a row are stored with null values, so the adapter must
                        // handle null for any of these eleven fields.
                        HashMap<String, Object> dataMap = new HashMap<String, Object>();

                        dataMap.put("seq", jsonObj.get("seq"));
                        dataMap.put("talk_code", jsonObj.get("talk_code"));
                        dataMap.put("user_id", jsonObj.get("user_id"));
                        dataMap.put("talk_type", jsonObj.get("talk_type"));
                        dataMap.put("memo", jsonObj.get("memo"));
                        dataMap.put("use_yn", jsonObj.get("use_yn"));
                        dataMap.put("reg_date", jsonObj.get("reg_date"));
                        
                        dataMap.put("user_sex", jsonObj.get("user_sex"));
                        dataMap.put("user_age", jsonObj.get("user_age"));
                        dataMap.put("user_img", jsonObj.get("user_img"));
                        dataMap.put("user_name", jsonObj.get("user_name"));

                        // The adapter is notified once per row, so a reply of 30 rows triggers 30
                        // full refreshes.
                        dataList.add(dataMap);

                        /** 어댑터 갱신 **/
                        adapter.notifyDataSetChanged();

                    }
                    
                }

            }

        };

    };

    /**
     * Builds the request body as {"clientPara":{"talk_code":...}} and starts the fetch; the result
     * arrives later on the handler, not as a return value.
     */
    private void getData() {

        JSONObject reqBodyJSON  = null;

        try {

            reqBodyJSON = new JSONObject();
            JSONObject clientPara  = new JSONObject();
            
            String URL = "https://talk-server.example/" + "api/talk/myTalkMemberList.json";

            clientPara.put("talk_code", talk_code);
            
            reqBodyJSON.put("clientPara", clientPara);
            
            // Unlike Nao, the message code 100 is the last argument here.
            NaoJson nao = new NaoJson(handler, URL, mContext, true, 100);
            nao.execute(reqBodyJSON);
            
        } catch (Exception e) {
            // A failure while building or starting the request is only logged, so the list stays
            // as it was and no toast is shown.
            DLog.d(DEBUG_TAG, "error : " + e.getMessage());
        }
        
    }

    /**
     * A result is set only when the caller used startActivityForResult from this app's package.
     * Launched any other way, the screen closes with no "save_out" extra; either way
     * super.finish() runs last.
     */
    public void finish() {
        Log.d(DEBUG_TAG, "#### finish");
        
        /** 패키지 다름(외부에서 실행됨) **/
        if(getCallingActivity() == null || !getCallingActivity().getPackageName().equals(SuperApplication.STRPACKAGENAME)) {
        } else {
            Intent intent = getIntent();
            intent.putExtra("result", "save_out");
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list is cleared before fetching because the handler only appends. The adapter is
     * notified at once, so the view never binds rows that are gone.
     */
    public void reload() {
        
        dataList.clear();
        adapter.notifyDataSetChanged();
        getData();
        
    }
    
}
