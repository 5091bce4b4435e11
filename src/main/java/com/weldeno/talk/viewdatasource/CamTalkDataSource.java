/*
 * Loads a photo-type talk list page by page for the Android Paging library, keyed by a Long page
 * number that starts at FIRST_PAGE. loadInitial and loadAfter each build their own Retrofit client
 * and read the user id and search settings from SuperApplication. They wrap these in a clientPara
 * JSON object and post it to NaoService.camTalkList. Each reply is re-parsed with json-simple, its
 * Result.result array is turned into one HashMap per entry and shuffled, and the list goes to the
 * paging callback with the next page key. Only the initial load shows and dismisses the progress
 * dialog, and loadBefore does nothing.
 */
package com.weldeno.talk.viewdatasource;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.paging.PageKeyedDataSource;

import com.google.gson.JsonObject;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.nao.NaoService;
import com.weldeno.talk.util.DLog;

import java.util.ArrayList;
import java.util.Collections;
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

public class CamTalkDataSource extends PageKeyedDataSource<Long, HashMap> {
    private static final String DEBUG_TAG = "##CamTalkDataSource";
    public static int PAGE_SIZE = 20;
    /**
     * Page numbering starts at 1. The initial load requests this page and reports FIRST_PAGE + 1
     * as the key for the following loadAfter call.
     */
    public static long FIRST_PAGE = 1;
    private Context mContext;
    /**
     * Read again on every load for myUserId, imSearchSex and myUserSex, so a changed setting
     * reaches the server only with the next request, not with pages already loaded.
     */
    private SuperApplication superApp = null;
    /**
     * The factory hands the same dialog to every instance it creates. It may be null, and then
     * every show and dismiss step below is skipped.
     */
    public Dialog mDialog = null;


    public CamTalkDataSource(Application application, Dialog progressDialog) {
        this.mContext = application.getApplicationContext();
        // The application context is cast to SuperApplication, so the app must use that class as
        // its Application or this line throws ClassCastException.
        superApp = (SuperApplication) application.getApplicationContext();
        this.mDialog = progressDialog;

    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<Long> params, @NonNull final LoadInitialCallback<Long, HashMap> callback) {
        // A new client is built for each load. Retrofit tries converter factories in the order
        // they are added: scalars can take the String argument given to camTalkList, and Gson
        // produces the JsonObject response.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://talk-api.example/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        NaoService retrofitExService = retrofit.create(NaoService.class);

        JSONObject clientPara = new JSONObject();
        clientPara.put("app_type", "OF");
        clientPara.put("user_id",superApp.myUserId);
        // The initial page is always FIRST_PAGE (1), whatever key the paging library passes in
        // params.
        clientPara.put("pageNum",FIRST_PAGE);
        // 상대 성별 (검색)
        if ("전체".equals(superApp.imSearchSex)) {
            // When the stored search sex equals the literal 전체 value, an empty search_sex is sent
            // in place of that label. Any other value, null included, is passed on unchanged.
            clientPara.put("search_sex", "");
        } else {
            clientPara.put("search_sex", superApp.imSearchSex);
        }
        // 검색 유형 image : 사진 보기
        clientPara.put("search_list", "image");
        clientPara.put("my_sex", superApp.myUserSex);

        JSONObject jsonObject = new JSONObject();
        // The parameters travel nested under one clientPara key, so the request text looks like
        // {"clientPara":{"app_type":"OF","pageNum":1,...}}.
        jsonObject.put("clientPara",clientPara);


        DLog.d(DEBUG_TAG, "@@@@@@loadInitial clientPara : " + String.valueOf(clientPara));

        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {

                // The paging library may call loadInitial off the main thread, so showing the
                // dialog is posted to the main looper. The isShowing check avoids showing it a
                // second time.
                if (mDialog != null) {
                    if( !mDialog.isShowing()) {
                        mDialog.show();
                    }
                }
            }
        });

        // enqueue runs the request asynchronously, so loadInitial returns before any data arrives.
        // The paging callback is only reached later, from onResponse.
        Call<JsonObject> jsonCall = retrofitExService.camTalkList(jsonObject.toString());
        jsonCall.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if(response.isSuccessful()) {
                    JsonObject body = response.body();
                    if (body != null) {
                        // The Gson JsonObject is printed back to JSON text and re-parsed with
                        // json-simple, so the values read below are json-simple types: numbers
                        // come back as Long and nested objects as JSONObject.
                        JSONObject jsonReceived = (JSONObject)JSONValue.parse(String.valueOf(body));

                        JSONObject jsonResult = (JSONObject)jsonReceived.get("Result");
                        // The expected shape is {"Result":{"isSuccess":...,"result":[...]}}.
                        // isSuccess is compared as text, so only a value printing exactly as 01
                        // counts; a number 1 prints as "1" and does not match.
                        String isSuccess = jsonResult.get("isSuccess").toString();
                        Log.d(DEBUG_TAG, "@@@@@@loadAfter jsonResult: " + jsonResult);

                        // 성공시
                        if("01".equals(isSuccess)) {

                            List<HashMap> talkList = new ArrayList<HashMap>();
                            JSONArray arrayResult = (JSONArray) jsonResult.get("result");

                            for(int i=0; i< arrayResult.size(); i++) {
                                JSONObject jsonObj = (JSONObject) arrayResult.get(i);
                                DLog.d(DEBUG_TAG, "@@@@@@loadAfter jsonObj: " + jsonObj);

                                // Each array entry becomes its own map with the fixed key set
                                // below. A field missing from the entry is stored as a null value,
                                // not left out of the map.
                                HashMap dataMap = new HashMap();
                                dataMap.put("user_name", jsonObj.get("user_name"));
                                dataMap.put("contents", jsonObj.get("contents"));
                                dataMap.put("user_id", jsonObj.get("user_id"));
                                dataMap.put("user_sex", jsonObj.get("user_sex"));
                                dataMap.put("user_age", jsonObj.get("user_age"));
                                dataMap.put("file_name", jsonObj.get("file_name"));
                                dataMap.put("user_image", jsonObj.get("user_image"));
                                dataMap.put("img_view", jsonObj.get("img_view"));
                                // The key name is copied unchanged on both sides, so it has to
                                // match the server field spelling exactly.
                                dataMap.put("viiew_no_image", jsonObj.get("viiew_no_image"));
                                // good_cnt is forced to a String by concatenation: a Long 12
                                // becomes "12", and a missing count becomes the text "null".
                                String good_cnt = "" + jsonObj.get("good_cnt");
                                dataMap.put("good_cnt", good_cnt);
                                dataMap.put("status", jsonObj.get("status"));
                                dataMap.put("days", jsonObj.get("days"));
                                dataMap.put("times", jsonObj.get("times"));
                                dataMap.put("locale", jsonObj.get("locale"));
                                dataMap.put("locale_name", jsonObj.get("locale_name"));
                                dataMap.put("block_yn", jsonObj.get("block_yn"));
                                talkList.add(dataMap);

                            }
                            // Shuffling reorders entries only within this page. Items from
                            // different pages never mix, so each page arrives in a random order of
                            // its own.
                            Collections.shuffle(talkList);
                            // A null previous key tells the paging library there is nothing before
                            // the first page. The next key handed back here is 2.
                            callback.onResult(talkList, null, FIRST_PAGE + 1);

                        }
                    }
                } else {
                    // With an unsuccessful HTTP status nothing is passed to the callback. The
                    // status is only logged, and the dialog is still closed below.
                    DLog.d(DEBUG_TAG, "@@@@@@loadInitial onResponse2 : " + String.valueOf(response.isSuccessful()));
                }
                // The dismissal sits outside the status and body checks, so the dialog closes
                // after any response that reaches onResponse.
                if (mDialog != null) {
                    if(mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DLog.d(DEBUG_TAG, "@@@@@@loadInitial onFailure");
                // On a network or conversion failure, a short toast is shown through the
                // application context and the dialog is closed. The callback gets no result.
                Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                if (mDialog != null) {
                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Nothing is fetched backwards: loadInitial reports a null previous key, so there is no
     * earlier page to load.
     */
    @Override
    public void loadBefore(@NonNull LoadParams<Long> params, @NonNull LoadCallback<Long, HashMap> callback) {
    }

    /**
     * Fetches the page numbered by params.key, which is the next key returned by the previous
     * load. This path never touches the progress dialog.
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
        clientPara.put("app_type", "OF");
        clientPara.put("user_id",superApp.myUserId);
        // For example, the key 2 from loadInitial sends pageNum 2, and the result below returns 3
        // as the next key. Pages therefore advance by one per call.
        clientPara.put("pageNum",params.key);
        // 상대 성별 (검색)
        if ("전체".equals(superApp.imSearchSex)) {
            clientPara.put("search_sex", "");
        } else {
            clientPara.put("search_sex", superApp.imSearchSex);
        }
        // 검색 유형 image : 사진 보기
        clientPara.put("search_list", "image");
        clientPara.put("my_sex", superApp.myUserSex);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("clientPara",clientPara);

        Call<JsonObject> jsonCall = retrofitExService.camTalkList(jsonObject.toString());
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
                                dataMap.put("user_name", jsonObj.get("user_name"));
                                dataMap.put("contents", jsonObj.get("contents"));
                                dataMap.put("user_id", jsonObj.get("user_id"));
                                dataMap.put("user_sex", jsonObj.get("user_sex"));
                                dataMap.put("user_age", jsonObj.get("user_age"));
                                dataMap.put("file_name", jsonObj.get("file_name"));
                                dataMap.put("user_image", jsonObj.get("user_image"));
                                dataMap.put("img_view", jsonObj.get("img_view"));
                                dataMap.put("viiew_no_image", jsonObj.get("viiew_no_image"));
                                String good_cnt = "" + jsonObj.get("good_cnt");
                                dataMap.put("good_cnt", good_cnt);
                                dataMap.put("status", jsonObj.get("status"));
                                dataMap.put("days", jsonObj.get("days"));
                                dataMap.put("times", jsonObj.get("times"));
                                dataMap.put("locale", jsonObj.get("locale"));
                                dataMap.put("locale_name", jsonObj.get("locale_name"));
                                dataMap.put("block_yn", jsonObj.get("block_yn"));
                                talkList.add(dataMap);

                            }

                            DLog.d(DEBUG_TAG, "@@@@@@" + "params.key" + (params.key + 1L));
                            Collections.shuffle(talkList);
                            // Returning params.key + 1 keeps paging going. A key of 3 requests
                            // page 3 and hands back 4.
                            callback.onResult(talkList, params.key + 1L);

                        }
                    } else {
                        // Reached only when the HTTP status is successful but the body is null.
                        Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DLog.d(DEBUG_TAG, "@@@@@@loadAfter onFailure");
                // A failed later page only shows the toast; no dialog is involved here.
                Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
