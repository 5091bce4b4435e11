/*
 * Loads the group talk list page by page for the Paging library, keyed by a Long page number that
 * starts at FIRST_PAGE. Both load methods build their own Retrofit client and send the user id,
 * the page number and empty search_sex and search_age filters under clientPara to
 * NaoService.groupTalkList. They then re-parse the reply with json-simple and turn each
 * Result.result entry into a HashMap of talk fields, keeping the server's order. The initial load
 * shows the progress dialog on the main thread and closes it after any response or failure; later
 * pages leave the dialog alone.
 */
package com.weldeno.talk.viewdatasource;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.paging.PageKeyedDataSource;

import com.google.gson.JsonObject;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.nao.NaoService;
import com.weldeno.talk.util.DLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class GroupTalkDataSource extends PageKeyedDataSource<Long, HashMap> {
    private static final String DEBUG_TAG = "##GroupTalkDataSource";
    public static int PAGE_SIZE = 20;
    public static long FIRST_PAGE = 1;
    private Context mContext;
    /**
     * Used only for myUserId, read again on each load.
     */
    private SuperApplication superApp = null;
    /**
     * May be null. The factory passes the same dialog to every instance it creates, so all of them
     * share one dialog.
     */
    private Dialog mDialog;


    public GroupTalkDataSource(Application application, Dialog progressDialog) {
        this.mContext = application.getApplicationContext();
        // The Application object itself is cast, so the app must declare SuperApplication as its
        // Application class or this throws ClassCastException.
        this.superApp = (SuperApplication)application;
        this.mDialog = progressDialog;

    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<Long> params, @NonNull final LoadInitialCallback<Long, HashMap> callback) {
        // A new client is built for every load. Retrofit tries converters in the order added:
        // scalars can take the String request argument, and Gson yields the JsonObject reply.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://talk-api.example/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        NaoService retrofitExService = retrofit.create(NaoService.class);

        JSONObject clientPara = new JSONObject();
        clientPara.put("user_id",superApp.myUserId);
        // The initial request always asks for FIRST_PAGE (1), whatever params the paging library
        // supplies.
        clientPara.put("pageNum",FIRST_PAGE);
        // Both filters are sent as empty strings on every request, so this list never narrows
        // results by sex or age.
        clientPara.put("search_sex","");
        clientPara.put("search_age","");

        JSONObject jsonObject = new JSONObject();
        // Parameters are nested under one clientPara key, giving text such as
        // {"clientPara":{"user_id":...,"pageNum":1,"search_sex":"","search_age":""}}.
        jsonObject.put("clientPara",clientPara);


        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {

                // loadInitial may run on a background thread, so showing the dialog is posted to
                // the main looper. The isShowing check prevents a second show.
                if (mDialog != null) {
                    if( !mDialog.isShowing()) {
                        mDialog.show();
                    }
                }
            }
        });

        // The call is asynchronous, so this method returns before the list arrives. The paging
        // callback fires later, from onResponse.
        Call<JsonObject> jsonCall = retrofitExService.groupTalkList(jsonObject.toString());
        jsonCall.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if(response.isSuccessful()) {
                    JsonObject body = response.body();
                    if (body != null) {
                        // The Gson body is printed back to JSON text and parsed again with
                        // json-simple, so numbers read below arrive as Long and nested objects as
                        // JSONObject.
                        JSONObject jsonReceived = (JSONObject)JSONValue.parse(String.valueOf(body));

                        JSONObject jsonResult = (JSONObject)jsonReceived.get("Result");
                        // Success is judged by the text of Result.isSuccess. Only a value printing
                        // exactly as 01 passes, so a numeric 1, printed as "1", does not.
                        String isSuccess = jsonResult.get("isSuccess").toString();

                        // 성공시
                        if("01".equals(isSuccess)) {

                            List<HashMap> talkList = new ArrayList<HashMap>();
                            JSONArray arrayResult = (JSONArray) jsonResult.get("result");

                            for(int i=0; i< arrayResult.size(); i++) {
                                JSONObject jsonObj = (JSONObject) arrayResult.get(i);
                                // One map per array entry, holding the fixed key set below. Fields
                                // absent from an entry are stored as null values, and counts such
                                // as msg_cnt keep their parsed type, not a String.
                                HashMap dataMap = new HashMap();
                                dataMap.put("talk_code",jsonObj.get("talk_code"));
                                dataMap.put("talk_user_cnt",jsonObj.get("talk_user_cnt"));
                                dataMap.put("talk_user_gender",jsonObj.get("talk_user_gender"));
                                dataMap.put("user_name",jsonObj.get("user_name"));
                                dataMap.put("title",jsonObj.get("title"));
                                dataMap.put("contents",jsonObj.get("contents"));
                                dataMap.put("user_id",jsonObj.get("user_id"));
                                dataMap.put("user_sex",jsonObj.get("user_sex"));
                                dataMap.put("user_area",jsonObj.get("user_area"));
                                dataMap.put("user_age",jsonObj.get("user_age"));
                                dataMap.put("talk_img",jsonObj.get("talk_img"));
                                dataMap.put("admin_user_img",jsonObj.get("admin_user_img"));
                                dataMap.put("sub_admin_user_img",jsonObj.get("sub_admin_user_img"));
                                dataMap.put("reg_date",jsonObj.get("reg_date"));
                                dataMap.put("last_login_day",jsonObj.get("last_login_day"));
                                dataMap.put("in_member_yn",jsonObj.get("in_member_yn"));
                                dataMap.put("in_member_cnt",jsonObj.get("in_member_cnt"));
                                dataMap.put("msg_cnt",jsonObj.get("msg_cnt"));
                                talkList.add(dataMap);

                            }

                            // A null previous key marks the first page as the start of the list.
                            // The next key given back is 2.
                            callback.onResult(talkList, null, FIRST_PAGE + 1);

                        }
                    }
                }
                // Placed after the status and body checks, so the dialog closes after any response
                // that reaches onResponse.
                if (mDialog != null) {
                    if(mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DLog.d(DEBUG_TAG, "@@@@@@loadInitial onFailure");
                // A failed request shows a short toast through the application context and closes
                // the dialog. The callback receives nothing.
                Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                if (mDialog != null) {
                    if(mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Left empty because the initial load reports no previous key, so backward loading never has
     * work to do.
     */
    @Override
    public void loadBefore(@NonNull LoadParams<Long> params, @NonNull LoadCallback<Long, HashMap> callback) {
    }

    /**
     * Requests the page numbered by params.key, which is the next key returned by the load before
     * it. The progress dialog is not used here.
     */
    @Override
    public void loadAfter(@NonNull final LoadParams<Long> params, @NonNull final LoadCallback<Long, HashMap> callback) {
        DLog.d(DEBUG_TAG, "@@@@@@loadAfter params.key : " + String.valueOf(params.key));
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://talk-api.example/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        NaoService retrofitExService = retrofit.create(NaoService.class);

        JSONObject clientPara = new JSONObject();
        clientPara.put("user_id",superApp.myUserId);
        // After the initial load this is 2. The result below returns 3, so each call moves forward
        // one page.
        clientPara.put("pageNum",params.key);
        clientPara.put("search_sex","");
        clientPara.put("search_age","");

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("clientPara",clientPara);

        Call<JsonObject> jsonCall = retrofitExService.groupTalkList(jsonObject.toString());
        jsonCall.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if(response.isSuccessful()) {
                    JsonObject body = response.body();
                    if (body != null) {
                        JSONObject jsonReceived = (JSONObject)JSONValue.parse(String.valueOf(body));

                        JSONObject jsonResult = (JSONObject)jsonReceived.get("Result");
                        String isSuccess = jsonResult.get("isSuccess").toString();

                        // 성공시
                        if("01".equals(isSuccess)) {

                            List<HashMap> talkList = new ArrayList<HashMap>();
                            JSONArray arrayResult = (JSONArray) jsonResult.get("result");

                            for(int i=0; i< arrayResult.size(); i++) {
                                JSONObject jsonObj = (JSONObject) arrayResult.get(i);
                                HashMap dataMap = new HashMap();
                                dataMap.put("talk_code",jsonObj.get("talk_code"));
                                dataMap.put("talk_user_cnt",jsonObj.get("talk_user_cnt"));
                                dataMap.put("talk_user_gender",jsonObj.get("talk_user_gender"));
                                dataMap.put("user_name",jsonObj.get("user_name"));
                                dataMap.put("title",jsonObj.get("title"));
                                dataMap.put("contents",jsonObj.get("contents"));
                                dataMap.put("user_id",jsonObj.get("user_id"));
                                dataMap.put("user_sex",jsonObj.get("user_sex"));
                                dataMap.put("user_area",jsonObj.get("user_area"));
                                dataMap.put("user_age",jsonObj.get("user_age"));
                                dataMap.put("talk_img",jsonObj.get("talk_img"));
                                dataMap.put("admin_user_img",jsonObj.get("admin_user_img"));
                                dataMap.put("sub_admin_user_img",jsonObj.get("sub_admin_user_img"));
                                dataMap.put("reg_date",jsonObj.get("reg_date"));
                                dataMap.put("last_login_day",jsonObj.get("last_login_day"));
                                dataMap.put("in_member_yn",jsonObj.get("in_member_yn"));
                                dataMap.put("in_member_cnt",jsonObj.get("in_member_cnt"));
                                dataMap.put("msg_cnt",jsonObj.get("msg_cnt"));
                                talkList.add(dataMap);

                            }

                            DLog.d(DEBUG_TAG, "@@@@@@" + "params.key" + (params.key + 1L));
                            // With key 4, page 4 was requested and 5 becomes the next key.
                            callback.onResult(talkList, params.key + 1L);

                        }
                    } else {
                        // Shown only when the status is successful but the body is null.
                        Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DLog.d(DEBUG_TAG, "@@@@@@loadAfter onFailure");
                // A failed later page only produces the toast.
                Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
