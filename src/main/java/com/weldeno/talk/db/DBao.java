/*
 * Loads one conversation's messages off the main thread and passes them to a Handler. The caller
 * passes a Handler, a Context of a SuperApplication and a numeric what, then executes the task
 * with a HashMap holding message_key. doInBackground reads rows through
 * superApp.mDbManager.getMessageList. On success, onPostExecute sends the ArrayList as obj under
 * that what. On any exception, the handler gets what 9999 from the background thread and a toast
 * is shown, so the caller's what must differ from 9999.
 */
package com.weldeno.talk.db;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.util.DLog;

import java.util.ArrayList;
import java.util.HashMap;

public class DBao extends AsyncTask<HashMap, Void, ArrayList> {
    private static final String DEBUG_TAG = "##DBao";
    private Handler mHandler;
    // 결과 처리
    private boolean SUCCESS = true;
    public int TYPE_TARGET_WHAT;
    public static final int TYPE_TARGET_ERROR = 9999;
    private Context context;
    private SuperApplication superApp;

    public DBao(Handler handler, Context context, String what) {
        mHandler = handler;
        this.context = context;
        // A what that is not a decimal integer throws NumberFormatException here, before the task
        // runs.
        TYPE_TARGET_WHAT = Integer.parseInt(what);
        superApp = (SuperApplication)context.getApplicationContext();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public ArrayList doInBackground(HashMap... params) {

        ArrayList resultList =null;

        try {
            HashMap hm = params[0];

            resultList = superApp.mDbManager.getMessageList(hm);

            DLog.d(DEBUG_TAG, "## resultList : " + resultList.size());
        } catch (Exception e) {
            DLog.e(DEBUG_TAG, e.toString());
            // This flag is set on the background thread, and onPostExecute reads it afterwards to
            // choose between sending the result and showing the toast.
            SUCCESS = false;
            Message sendMsg = Message.obtain();
            sendMsg.what = TYPE_TARGET_ERROR;
            mHandler.sendMessage(sendMsg);
        }
        return resultList;
    }

    @Override
    protected void onPostExecute(ArrayList result) {

        if (SUCCESS) {
            Message sendMsg = Message.obtain();
            sendMsg.what = TYPE_TARGET_WHAT;
            sendMsg.obj = result;
            mHandler.sendMessage(sendMsg);
        }else{
            Toast.makeText(context, "에러가 발생하였습니다. \n재시도해주세요.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }
}
