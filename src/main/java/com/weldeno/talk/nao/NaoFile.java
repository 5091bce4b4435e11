/*
 * Uploads one local file plus extra text fields as a multipart/form-data POST off the UI thread,
 * reporting the outcome to a Handler as a Message. The map passed to execute must hold the file's
 * path under the key user_file. Every other entry becomes a plain field, and the file goes in a
 * part named user_file. The progress dialog, the SUCCESS flag and the two message codes work as in
 * Nao: failure posts what 9999 from the catch block, and onPostExecute then sends nothing.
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

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

public class NaoFile extends AsyncTask<HashMap, Void, String> {

    private static final String DEBUG_TAG = "##NaoFile";
    /**
     * Per instance, as in NaoJson. Only the constructors taking a type set it.
     */
    public int TYPE_TARGET_WHAT;
    public static final  int    TYPE_TARGET_ERROR      = 9999;
    private              boolean SUCCESS                = true;
    Handler mHandler;
    Context       context;
    String target     = "";
    private boolean isProgress = false;
    Dialog dialog;

    public NaoFile(Handler handler, String target, Context context) {
        this.mHandler = handler;
        this.target   = target;
        this.context  = context;
    }

    public NaoFile(Handler handler, String target, Context context, int type) {
        this.mHandler     = handler;
        this.target       = target;
        this.context      = context;
        this.TYPE_TARGET_WHAT = type;
    }

    public NaoFile(Handler handler, String target, Context context, boolean show) {
        this.mHandler    = handler;
        this.target      = target;
        this.context     = context;
        this.isProgress  = show;
    }

    public NaoFile(Handler handler, String target, Context context, boolean show, int type) {
        this.mHandler = handler;
        this.target = target;
        this.context = context;
        this.isProgress = show;
        this.TYPE_TARGET_WHAT = type;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (isProgress) {
            dialog = new Dialog(context, R.style.NewDialog);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.progress_circle, null);
            dialog.setContentView(v);
            dialog.show();

        }
    }

    @Override
    protected String doInBackground(HashMap... params) {
        String resultString = "";

        try {
            HashMap<String, String> hm = (HashMap<String, String>) params[0];
            // If user_file is absent, filePath is null and building the File below throws a
            // NullPointerException, which is caught and reported as error 9999.
            String filePath = hm.get("user_file");

            String url = this.target;

            // Unlike Nao, this client gets 120-second connect, write and read timeouts. A phase
            // that exceeds its limit throws and is reported as error 9999.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(120, TimeUnit.SECONDS)
                    .writeTimeout(120, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();

            MultipartBody.Builder builder = new MultipartBody.Builder();
            // FORM sets the body's type to multipart/form-data, which the file part below
            // requires.
            builder.setType(MultipartBody.FORM);

            // every entry except the file path is sent as a plain form field
            for (Map.Entry<String, String> entry : hm.entrySet()){
                if ("user_file".equals(entry.getKey())) continue;
                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }

            File saveFile = new File(filePath);
            // The part is always labelled application/octet-stream, whatever the file's real type.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), saveFile);
            // The filename sent is the last path segment, so a path ending in /photos/a.jpg is
            // uploaded as a.jpg under the field user_file.
            builder.addFormDataPart("user_file", saveFile.getName(), requestBody);
            RequestBody formBody = builder.build();

            okhttp3.Request request = new okhttp3.Request.Builder().url(url).post(formBody).build();
            okhttp3.Response response = client.newCall(request).execute();
            // Non-2xx responses are closed and rethrown so they join the error path; a 2xx body is
            // read fully as a String.
            if (!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response.toString()); }
            resultString = response.body().string();

        } catch (Exception e) {

            DLog.e(DEBUG_TAG, e.toString());

            if ( isProgress == true && dialog.isShowing()) {
                dialog.dismiss();
            }

            SUCCESS = false;

            // Only what is set, so the handler cannot tell an upload failure from a bad status by
            // this message alone.
            Message sendMsg = Message.obtain();
            sendMsg.what    = TYPE_TARGET_ERROR;
            mHandler.sendMessage(sendMsg);

        } finally {
        }
        return resultString;
    }

    @Override
    protected void onPostExecute(String result) {

        // Guarded by isShowing, since the catch block may have dismissed the dialog first.
        if ( isProgress == true && dialog.isShowing()) {
            dialog.dismiss();
        }

        // On success the whole response body is delivered as obj. After a failure nothing is sent
        // here, because the error message already went out.
        if (SUCCESS) {
            Message sendMsg = Message.obtain();
            sendMsg.what    = TYPE_TARGET_WHAT;
            sendMsg.obj     = result ;
            mHandler.sendMessage(sendMsg);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

}
