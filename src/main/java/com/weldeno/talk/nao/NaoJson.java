/*
 * Posts a JSONObject as a JSON request body off the UI thread and reports the outcome to a Handler
 * as a Message. The object's toString output becomes the body, sent with an application/json
 * content type. Dialog handling, the SUCCESS flag and the success and error codes follow the same
 * sequence as Nao and NaoFile, with at most one message per run.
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

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.simple.JSONObject;

public class NaoJson extends AsyncTask<JSONObject, Void, String> {

    private static final String DEBUG_TAG = "##NaoJson";
    /**
     * Per instance, as in Nao and NaoFile. Constructors that take no type leave it 0, so
     * success then arrives with what 0.
     */
    public  int TYPE_TARGET_WHAT;
    /**
     * Unlike in Nao and NaoFile, this is an instance constant, so it is read through an instance,
     * yet its value is the same 9999.
     */
    public  final  int TYPE_TARGET_ERROR      = 9999;
    private boolean    SUCCESS                = true;
    Handler mHandler;
    Context context;
    String  target     = "";
    private boolean     isProgress = false;
    Dialog  dialog;

    public NaoJson(Handler handler, String target, Context context) {
        this.TYPE_TARGET_WHAT = 0;
        this.mHandler         = handler;
        this.target           = target;
        this.context          = context;
    }

    public  NaoJson(Handler handler, String target, Context context, int type) {
        this.mHandler         = handler;
        this.target           = target;
        this.context          = context;
        this.TYPE_TARGET_WHAT = type;
    }

    public NaoJson(Handler handler, String target, Context context, boolean show) {
        this.mHandler    = handler;
        this.target      = target;
        this.context     = context;
        this.isProgress  = show;
    }

    public  NaoJson(Handler handler, String target, Context context, boolean show, int type) {
        this.mHandler         = handler;
        this.target           = target;
        this.context          = context;
        this.isProgress       = show;
        this.TYPE_TARGET_WHAT = type;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if ( isProgress ){
            dialog = new Dialog(context, R.style.NewDialog);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.progress_circle, null);
            dialog.setContentView(v);
            dialog.show();
        }
    }

    @Override
    protected String doInBackground(JSONObject... params) {

        // The same media type string is used for the body and the explicit header below, so the
        // two agree.
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        String resultString = "";
        try {

            // A missing or null argument throws here or at toString and is reported as error 9999.
            JSONObject jsonObject   = params[0];

            // json-simple's toString renders the object as JSON text; for example, key id with
            // value 5 gives {"id":5}.
            String jsonString = jsonObject.toString();
            String url = this.target;
            OkHttpClient client = new OkHttpClient();

            RequestBody body = RequestBody.create(JSON, jsonString);
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(url)
                    .post(body)
                    .addHeader("content-type", "application/json; charset=utf-8")
                    .build();
            okhttp3.Response response = client.newCall(request).execute();

            // A non-2xx status is closed and rethrown so it follows the error path; otherwise the
            // body is read whole as a String.
            if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response.toString()); }
            resultString = response.body().string();

        } catch (Exception e) {
            DLog.e(DEBUG_TAG, e.toString());

            if (isProgress && dialog.isShowing()) {
                dialog.dismiss();
            }

            SUCCESS = false;

            Message sendMsg = Message.obtain();
            sendMsg.what = TYPE_TARGET_ERROR;
            mHandler.sendMessage(sendMsg);

        } finally {

        }
        return resultString;
    }

    @Override
    protected void onPostExecute(String result) {

        // isShowing guards against dismissing a dialog the catch block already closed.
        if ( isProgress == true && dialog.isShowing()) {
            dialog.dismiss();
        }
        // SUCCESS is cleared only in the catch block, so the body is sent only when the request
        // returned a 2xx response.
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
