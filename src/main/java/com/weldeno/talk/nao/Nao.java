/*
 * Sends a form POST of string pairs to one URL off the UI thread and reports the outcome to a
 * Handler as a Message. onPreExecute may show a progress dialog, doInBackground builds and runs
 * the OkHttp call, and onPostExecute dismisses the dialog and delivers the response body. The
 * SUCCESS flag decides which message goes out. Only the catch block clears it. A failure posts
 * what 9999 from the background thread and suppresses the later success message, so a run sends at
 * most one message.
 */
package com.weldeno.talk.nao;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.weldeno.talk.R;
import com.weldeno.talk.util.DLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * Only params[0] is read, and its entries are cast to String. A non-String key or value throws
 * when the loop reads it and is reported as an error like any network failure.
 */
public class Nao extends AsyncTask<HashMap, Void, String> {

    private static final String DEBUG_TAG = "##Nao";
    /**
     * Per instance, so each request reports under its own code. The constructors that take no
     * type leave it 0.
     */
    public int TYPE_TARGET_WHAT;
    /**
     * Shared by all instances, so a type of 9999 given to a constructor would make a success
     * message look the same as a failure.
     */
    public static final int TYPE_TARGET_ERROR      = 9999;
    private boolean    SUCCESS                     = true;
    Handler mHandler;
    Context               context;
    String target     = "";
    private boolean       isProgress = false;
    Dialog    dialog;

    public Nao(Handler handler, String target, Context context) {
        this.mHandler = handler;
        this.target = target;
        this.context = context;
    }

    public Nao(Handler handler, String target, Context context, int type) {
        this.mHandler = handler;
        this.target = target;
        this.context = context;
        this.TYPE_TARGET_WHAT = type;
    }

    public Nao(Handler handler, String target, Context context, int type, boolean show) {
        this.mHandler = handler;
        this.target = target;
        this.context = context;
        this.TYPE_TARGET_WHAT = type;
        this.isProgress = show;
    }

    public Nao(Handler handler, String target, Context context, boolean show) {
        this.mHandler = handler;
        this.target = target;
        this.context = context;
        this.isProgress = show;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if ( isProgress ){
            dialog = new Dialog(context, R.style.NewDialog);

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.progress_circle, null);

            dialog.setContentView(v);
            dialog.show();

        }
    }

    @Override
    protected String doInBackground(HashMap... params) {
        String resultString = "";
        try {

            // An empty map still produces a POST with an empty form body; a missing argument
            // throws here and takes the error path.
            HashMap<String, String> hm = (HashMap<String, String>) params[0];

            String url = this.target;
            OkHttpClient client = new OkHttpClient();
            FormBody.Builder builder = new FormBody.Builder();

            for (Map.Entry<String, String> entry : hm.entrySet()) {

                String key = entry.getKey();
                String value = entry.getValue();

                builder.add(key,value);
            }
            RequestBody formBody = builder.build();

            okhttp3.Request request = new okhttp3.Request.Builder().url(url).post(formBody).build();
            okhttp3.Response response = client.newCall(request).execute();
            // A non-2xx status, such as 404, becomes an IOException after the response is closed.
            // It then takes the same error path as a network failure, and no body is delivered.
            if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response.toString()); }
            resultString = response.body().string();

        } catch (Exception e) {
            DLog.e(DEBUG_TAG, e.toString());

            if ( isProgress == true && dialog.isShowing()) {
                dialog.dismiss();
            }

            SUCCESS = false;

            // The error message carries only what; obj stays null.
            Message sendMsg = Message.obtain();
            sendMsg.what       = TYPE_TARGET_ERROR;
            mHandler.sendMessage(sendMsg);

        } finally {

        }
        return resultString;
    }

    @Override
    protected void onPostExecute(String result) {

        // The catch block may already have dismissed the dialog, so isShowing keeps it from being
        // dismissed twice.
        if ( isProgress == true && dialog.isShowing()) {
            dialog.dismiss();
        }
        // AsyncTask runs this after doInBackground returns, so SUCCESS here reflects the finished
        // request; on failure the empty result is dropped.
        if ( SUCCESS ){
            Message sendMsg = Message.obtain();

            sendMsg.what       = TYPE_TARGET_WHAT;
            sendMsg.obj = result ;
            mHandler.sendMessage(sendMsg);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

}
