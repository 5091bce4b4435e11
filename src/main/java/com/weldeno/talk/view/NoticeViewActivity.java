/*
 * Fetches one notice from the server and shows it in a popup dialog. onCreate reads the "seq"
 * extra and sends it to NaoJson with request code 100. The reply comes back through the handler,
 * which parses the Result fields and calls setDialog. setDialog fills an ElegantDialog with the
 * title, memo and registration date, and leaves only one closing button visible. Every exit path
 * (that button, cancel, back) dismisses the dialog field and finishes the activity, and the window
 * is marked secure.
 */
package com.weldeno.talk.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantActionListeners;
import com.gurutouchlabs.kenneth.elegantdialog.ElegantDialog;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;

import org.json.simple.JSONObject;

public class NoticeViewActivity extends Activity {

    private static final String DEBUG_TAG = "##NoticeViewActivity";

    private SuperApplication superApp;

    private Context mContext;

    private ElegantDialog dialog;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity.
     * handleMessage therefore runs on that thread and can build the dialog directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            DLog.d(DEBUG_TAG, "handler : "+msg);

            // Only code 100 is handled, matching the code passed to NaoJson in onCreate; other
            // codes are logged and ignored.
            if(msg.what == 100){
                // Any isSuccess value other than "00" shows the notice. Each field is parsed
                // separately from the same reply string, under its Result object.
                String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                if(!"00".equals(isSuccess)){
                        String title = Util.jsonParser(msg.obj.toString(), "Result", "title");
                        String memo = Util.jsonParser(msg.obj.toString(), "Result", "memo");
                        String reg_date = Util.jsonParser(msg.obj.toString(), "Result", "reg_date");
                        setDialog(title, reg_date, memo);
                }
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_view_dialog);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        superApp = (SuperApplication)getApplicationContext();
        mContext = this;
        // getExtras() is dereferenced without a check, so the launching intent must carry extras;
        // the "seq" value picks which notice is requested.
        String seq = getIntent().getExtras().getString("seq");
        try{
            JSONObject obj = new JSONObject();
            JSONObject subObj = new JSONObject();
            // The request body is {"clientPara":{"seq":seq}}, and its reply reaches the handler as
            // what 100.
            String sendUrl = "https://talk-server.example/"+"api/talk/getNotice.json";
            subObj.put("seq", seq);
            obj.put("clientPara", subObj);

            new NaoJson(handler, sendUrl, this, true, 100).execute(obj);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The dialog is shown first and filled afterwards. When getTitleIconView returns null, none of
     * the text or button setup below runs. The rge_date parameter ends up in notice_reg_date.
     */
    public void setDialog(String title, String rge_date, String memo){

        dialog = new ElegantDialog(mContext);
        dialog.setTitleIconBackgroundColor(Color.parseColor("#FFFFFF"))
                .setBackgroundTopColor(superApp.actionBarColor)
                .setBackgroundBottomColor(Color.parseColor("#90969E"))
                .setCustomView(R.layout.notice_view_dialog)
                .setCornerRadius(50)
                .setCanceledOnTouchOutside(false)
                .setTitleHidden(false)
                .setElegantActionClickListener(actionListener)
                .show();

        if (dialog.getTitleIconView() != null) {
            RequestOptions requestOptions = new RequestOptions();
            requestOptions.circleCrop();

            // The speaker drawable is loaded through Glide so the circleCrop option can round it
            // inside the title icon.
            Drawable ic_launcher = getResources().getDrawable(R.drawable.speaker);
            Glide.with(mContext).load(ic_launcher)
                    .transition(new DrawableTransitionOptions().crossFade())
                    .apply(requestOptions)
                    .into(dialog.getTitleIconView());

            TextView notice_memo = (TextView)dialog.getCustomView().findViewById(R.id.notice_memo);

            dialog.getTitleTextView().setText(title);
            notice_memo.setText(memo);

            TextView notice_reg_date = (TextView)dialog.getCustomView().findViewById(R.id.notice_reg_date);
            notice_reg_date.setText(rge_date);

            // The got-it button is turned into the only action, a black cancel icon, while the
            // negative and positive buttons are hidden below.
            dialog.getGotItButtonIconView().setImageDrawable(getResources().getDrawable(R.drawable.cancel_black_48dp));
            dialog.getGotItButtonIconView().setColorFilter(Color.parseColor("#000000"));
            dialog.getGotItButtonTextView().setText("취소");

            dialog.getNegativeButtonIconView().setVisibility(View.GONE);
            dialog.getNegativeButtonTextView().setVisibility(View.GONE);

            dialog.getPositiveButtonIconView().setVisibility(View.GONE);
            dialog.getPositiveButtonTextView().setVisibility(View.GONE);
        }


    }

    /**
     * The positive and negative callbacks only log, since setDialog hides those buttons.
     */
    public ElegantActionListeners actionListener = new ElegantActionListeners() {
        @Override
        public void onPositiveListener(ElegantDialog dialog) {
            DLog.d(DEBUG_TAG,"onPositiveListener");

        }

        @Override
        public void onNegativeListener(ElegantDialog dialog) {
            DLog.d(DEBUG_TAG,"onNegativeListener");

        }

        @Override
        public void onGotItListener(ElegantDialog dialog) {
            DLog.d(DEBUG_TAG,"####onGotItListener");
            // This refers to the activity's dialog field, because the parameter of the same name
            // shadows it.
            NoticeViewActivity.this.dialog.dismiss();
            finish();
        }

        @Override
        public void onCancelListener(DialogInterface dialog) {
            DLog.d(DEBUG_TAG,"onCancelListener");
            NoticeViewActivity.this.dialog.dismiss();
            // The exit transition is set before finish so the hold/fade animation applies to this
            // close.
            overridePendingTransition(R.anim.hold, R.anim.fade);
            finish();
        }
    };

    @Override
    public void finish(){
        super.finish();
        DLog.d(DEBUG_TAG, "finish");
    }

    @Override
    public void onBackPressed() {
        DLog.d(DEBUG_TAG,"onBackPressed");
        // The dialog stays null until a successful reply arrives, hence the check before
        // dismissing.
        if(dialog != null) dialog.dismiss();
        finish();
    }
}
