/*
 * Shows a block of text fetched from the server for the "mode" in the launching intent. onCreate
 * secures the window and calls getData, which posts the mode through Nao. The reply arrives in
 * handler as message 100, and its Result.yk value fills the text view when isSuccess is 01; any
 * other code shows an error toast.
 */
package com.weldeno.talk.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.nao.Nao;
import com.weldeno.talk.util.DLog;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Yk extends Activity {
    private static final String DEBUG_TAG = "##Yk";
    private Context mContext;
    private SuperApplication app = null;
    private TextView ykTextView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.yk);

        // Unlike the profile screen's release-only check, the window is marked secure in every
        // build type.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        app = ((SuperApplication)getApplicationContext());
        this.mContext = this;
        ykTextView = (TextView)findViewById(R.id.yk_text);

        Bundle extra = getIntent().getExtras();
        String mode = extra.getString("mode");
        getData(mode);
    }

    private void getData(String mode){
        String url = "https://talk-service.example/" + "api/talk/yk.do";
        HashMap<String,Object> dataMap = new HashMap<String, Object>();
        dataMap.put("mode", mode);
        // The request body is the single mode entry, and Nao gets handler and the code 100 that
        // handleMessage matches on.
        new Nao(this.handler, url, this, 100).execute(dataMap);
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            DLog.d(DEBUG_TAG, "handler : " + msg);
            if (msg.what == 100) {
                // Nothing is caught here, so a reply without Result or isSuccess throws on the
                // main thread.
                JSONObject jsonResult = (JSONObject) JSONValue.parse(msg.obj.toString());
                JSONObject jsonResultDetail = (JSONObject) jsonResult.get("Result");
                String isSuccess = jsonResultDetail.get("isSuccess").toString();
                if("01".equals(isSuccess)){
                    String yk = jsonResultDetail.get("yk").toString();
                    ykTextView.setText(yk);
                }else{
                    Toast.makeText(mContext,"오류!!",Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

}
