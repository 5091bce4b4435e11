/*
 * Supplies pages of photo-board entries to the AndroidX paging library by posting a JSON request
 * through Retrofit and copying each returned entry into a HashMap with a fixed set of keys. The
 * search mode held in the shared SuperApplication picks the endpoint: "ALL" calls photoTalkList
 * with sex and order filters, "MY" calls photoTalkMyList without them, and any other mode requests
 * nothing. loadInitial asks for page FIRST_PAGE, and loadAfter asks for params.key; each hands on
 * the key plus one, so pages run 1, 2, 3 and so on. A page is delivered only when the reply's
 * Result.isSuccess is "01".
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

public class PhotoTalkDataSource extends PageKeyedDataSource<Long, HashMap> {
    private static final String DEBUG_TAG = "##PhotoTalkDataSource";
    /**
     * Page size constant; the requests built here send only a page number, never a size, so the
     * server decides how many entries a page holds.
     */
    public static int PAGE_SIZE = 15;
    /**
     * With this value at 1, loadInitial returns 2 as the next key, and loadAfter continues from
     * there.
     */
    public static long FIRST_PAGE = 1L;					// first page key
    /**
     * Read each time a request is built, for the search mode, filters, user id and coordinates, so
     * a change to these values affects only loads started afterwards.
     */
    private SuperApplication superApp = null;
    /**
     * Progress dialog passed in by the factory; it may be null, and every use checks for that
     * before showing or dismissing it.
     */
    public Dialog mDialog;

    private Context mContext;
    /**
     * Both fields come from the application context; the cast throws ClassCastException unless the
     * application object is a SuperApplication.
     */
    public PhotoTalkDataSource(Application application, Dialog dialog){
        mContext = application.getApplicationContext();
        superApp = (SuperApplication) application.getApplicationContext();
        this.mDialog = dialog;
    }


    /**
     * Starts an asynchronous request and returns at once; the paging callback runs later from
     * Retrofit's callback, and only on an "01" reply. It passes null as the previous key, so no
     * earlier pages are requested, and FIRST_PAGE + 1 as the next key.
     */
    @Override
    public void loadInitial(@NonNull LoadInitialParams<Long> params,
                            @NonNull final LoadInitialCallback<Long, HashMap> callback) {

        DLog.d(DEBUG_TAG, "## superApp.photoSearchMode1 : "+superApp.photoSearchMode);

        // The constant is on the left, so a null mode matches neither branch and no request is
        // made.
        if ("ALL".equals(superApp.photoSearchMode)){
            // A new Retrofit client is built for every load. The scalars converter lets the String
            // argument go out as plain text, and Gson turns the reply into a JsonObject.
            Retrofit retrofit = new Retrofit.Builder().baseUrl("https://talk-server.example/")
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            final NaoService retrofitExService = retrofit.create(NaoService.class);

            // Body sent is {"clientPara": {...}} as a string; gps_yn is fixed to "N", while the
            // coordinates are still included.
            JSONObject clientPara = new JSONObject();
            clientPara.put("user_id", superApp.myUserId);
            clientPara.put("pageNum", FIRST_PAGE);
            clientPara.put("search_photo_sex", superApp.photoSearchSex);
            clientPara.put("search_photo_top", superApp.photoSearchOrder);
            clientPara.put("gps_yn", "N");
            clientPara.put("my_lat", superApp.myLat);
            clientPara.put("my_lon", superApp.myLng);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("clientPara", clientPara);

            // Showing a dialog needs the main thread, and loadInitial may be called off it, so the
            // show is posted to the main looper; the isShowing check stops it being shown twice.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(mDialog != null && !mDialog.isShowing()) {
                        mDialog.show();
                    }
                }
            });

            // On Android, Retrofit delivers these callbacks on the main thread, which is why the
            // Toast and dialog calls below are made directly.
            retrofitExService.photoTalkList(jsonObject.toString()).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if(response.isSuccessful()) {
                        JsonObject json = response.body();

                        if (json != null) {
                            // The Gson tree is serialised to text and reparsed with json-simple,
                            // so the code below reads plain maps and lists; the cast expects the
                            // reply to be a JSON object.
                            JSONObject sendJson = (JSONObject)JSONValue.parse(String.valueOf(json));
                            JSONObject jsonResult = (JSONObject)sendJson.get("Result");

                            String isSuccess = jsonResult.get("isSuccess").toString();

                            if ("01".equals(isSuccess)) {

                                // bbsCount is only logged; it does not limit the page or set an
                                // end key.
                                String bbsCount = jsonResult.get("bbsCount").toString();

                                DLog.d(DEBUG_TAG, "## bbsCount : " + bbsCount);

                                // Each entry is copied key by key into a new map with the same 15
                                // keys, so consumers always see those keys; a key absent from an
                                // entry is stored with a null value.
                                List<HashMap> talkList = new ArrayList<>();

                                JSONArray arrayResult = (JSONArray)jsonResult.get("result");
                                // An empty result array still delivers a page, with an empty list.
                                for(int i = 0; i < arrayResult.size(); i++){
                                    JSONObject jsonObj = (JSONObject) arrayResult.get(i);

                                    HashMap dataMap = new HashMap();
                                    dataMap.put("seq", jsonObj.get("seq"));
                                    dataMap.put("user_name", jsonObj.get("user_name"));
                                    dataMap.put("user_id", jsonObj.get("user_id"));
                                    dataMap.put("user_sex", jsonObj.get("user_sex"));
                                    dataMap.put("user_age", jsonObj.get("user_age"));
                                    dataMap.put("user_bbs_point", jsonObj.get("user_bbs_point"));
                                    dataMap.put("file_name", jsonObj.get("file_name"));

                                    dataMap.put("locale", jsonObj.get("locale"));
                                    dataMap.put("locale_name", jsonObj.get("locale_name"));
                                    dataMap.put("lat", jsonObj.get("lat"));
                                    dataMap.put("last_login_day", jsonObj.get("last_login_day"));
                                    dataMap.put("img_cnt", jsonObj.get("img_cnt"));
                                    dataMap.put("good_cnt", jsonObj.get("good_cnt"));
                                    dataMap.put("km", jsonObj.get("km"));
                                    dataMap.put("image_profile_reservation", jsonObj.get("image_profile_reservation"));

                                    talkList.add(dataMap);
                                }

                                // With FIRST_PAGE = 1 the next key is 2, which the paging library
                                // later passes to loadAfter as params.key.
                                callback.onResult(talkList, null, FIRST_PAGE + 1);

                            }
                        }

                    } else {
                        // An unsuccessful HTTP status shows a short toast instead of delivering a
                        // page.
                        Toast.makeText(mContext, "\ub370\uc774\ud130\uac00\uc5c6\uc2b5\ub2c8\ub2e4", Toast.LENGTH_SHORT).show();
                    }

                    // Runs after both the success and the HTTP-error paths, closing the dialog
                    // whose show was posted before the request.
                    if(mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    DLog.d(DEBUG_TAG, "@@@@@@onFailure");
                    // On a network or conversion failure the paging callback is not called for
                    // this load; the user gets a toast and the dialog is closed.
                    Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();

                    if(mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                }
            });
        }else if("MY".equals(superApp.photoSearchMode)){

            // Same request and parsing as the "ALL" branch, sent to photoTalkMyList. The dialog is
            // neither shown nor dismissed on this path.
            Retrofit retrofit = new Retrofit.Builder().baseUrl("https://talk-server.example/")
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            final NaoService retrofitExService = retrofit.create(NaoService.class);

            // No search_photo_sex or search_photo_top here; only the user id, page number and
            // coordinates are sent.
            JSONObject clientPara = new JSONObject();
            clientPara.put("user_id", superApp.myUserId);
            clientPara.put("pageNum", FIRST_PAGE);
            clientPara.put("gps_yn", "N");
            clientPara.put("my_lat", superApp.myLat);
            clientPara.put("my_lon", superApp.myLng);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("clientPara", clientPara);

            retrofitExService.photoTalkMyList(jsonObject.toString()).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // When the HTTP status is not successful, this branch delivers nothing and
                    // shows no message.
                    if(response.isSuccessful()) {
                        JsonObject json = response.body();

                        if (json != null) {
                            JSONObject sendJson = (JSONObject)JSONValue.parse(String.valueOf(json));
                            JSONObject jsonResult = (JSONObject)sendJson.get("Result");

                            String isSuccess = jsonResult.get("isSuccess").toString();

                            if ("01".equals(isSuccess)) {

                                String bbsCount = jsonResult.get("bbsCount").toString();

                                DLog.d(DEBUG_TAG, "## bbsCount : " + bbsCount);

                                List<HashMap> talkList = new ArrayList<>();

                                JSONArray arrayResult = (JSONArray)jsonResult.get("result");
                                for(int i = 0; i < arrayResult.size(); i++){
                                    JSONObject jsonObj = (JSONObject) arrayResult.get(i);

                                    HashMap dataMap = new HashMap();
                                    dataMap.put("seq", jsonObj.get("seq"));
                                    dataMap.put("user_name", jsonObj.get("user_name"));
                                    dataMap.put("user_id", jsonObj.get("user_id"));
                                    dataMap.put("user_sex", jsonObj.get("user_sex"));
                                    dataMap.put("user_age", jsonObj.get("user_age"));
                                    dataMap.put("user_bbs_point", jsonObj.get("user_bbs_point"));
                                    dataMap.put("file_name", jsonObj.get("file_name"));

                                    dataMap.put("locale", jsonObj.get("locale"));
                                    dataMap.put("locale_name", jsonObj.get("locale_name"));
                                    dataMap.put("lat", jsonObj.get("lat"));
                                    dataMap.put("last_login_day", jsonObj.get("last_login_day"));
                                    dataMap.put("img_cnt", jsonObj.get("img_cnt"));
                                    dataMap.put("good_cnt", jsonObj.get("good_cnt"));
                                    dataMap.put("km", jsonObj.get("km"));
                                    dataMap.put("image_profile_reservation", jsonObj.get("image_profile_reservation"));

                                    talkList.add(dataMap);
                                }

                                // Same keys as the "ALL" branch: no previous key, and next key 2.
                                callback.onResult(talkList, null, FIRST_PAGE + 1);

                            }
                        }

                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    DLog.d(DEBUG_TAG, "@@@@@@onFailure");
                    // On failure, only a toast is shown; no page is delivered.
                    Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Does nothing. Because loadInitial passes null as the previous key, the paging library has no
     * key with which to ask for earlier pages.
     */
    @Override
    public void loadBefore(@NonNull LoadParams<Long> params,
                           @NonNull LoadCallback<Long, HashMap> callback) {

    }

    /**
     * Called by the paging library with the next key returned by the previous load. It mirrors
     * loadInitial for each mode, but sends params.key as pageNum and returns params.key + 1. For
     * example, key 2 requests page 2 and hands on 3. No dialog is shown or dismissed here.
     */
    @Override
    public void loadAfter (@NonNull final LoadParams<Long> params,
                           @NonNull final LoadCallback<Long, HashMap> callback) {
        DLog.d(DEBUG_TAG, "@@@@@@loadAfter params.key : "+String.valueOf(params.key));

        // Mode is read again on every call, so if photoSearchMode changed since loadInitial, later
        // pages come from the other endpoint.
        if ("ALL".equals(superApp.photoSearchMode)){
            Retrofit retrofit = new Retrofit.Builder().baseUrl("https://talk-server.example/")
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            final NaoService retrofitExService = retrofit.create(NaoService.class);

            JSONObject clientPara = new JSONObject();
            clientPara.put("user_id", superApp.myUserId);
            // params.key is a Long and is written as a JSON number, like FIRST_PAGE in
            // loadInitial.
            clientPara.put("pageNum", params.key);
            clientPara.put("search_photo_sex", superApp.photoSearchSex);
            clientPara.put("search_photo_top", superApp.photoSearchOrder);
            clientPara.put("gps_yn", "N");
            clientPara.put("my_lat", superApp.myLat);
            clientPara.put("my_lon", superApp.myLng);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("clientPara", clientPara);

            retrofitExService.photoTalkList(jsonObject.toString()).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // When the HTTP status is not successful, nothing is delivered and no message
                    // is shown.
                    if(response.isSuccessful()) {
                        JsonObject json = response.body();

                        if (json != null) {
                            JSONObject sendJson = (JSONObject)JSONValue.parse(String.valueOf(json));
                            JSONObject jsonResult = (JSONObject)sendJson.get("Result");

                            String isSuccess = jsonResult.get("isSuccess").toString();

                            if ("01".equals(isSuccess)) {

                                String bbsCount = jsonResult.get("bbsCount").toString();

                                DLog.d(DEBUG_TAG, "## bbsCount : " + bbsCount);

                                List<HashMap> talkList = new ArrayList<>();

                                JSONArray arrayResult = (JSONArray)jsonResult.get("result");
                                for(int i = 0; i < arrayResult.size(); i++){
                                    JSONObject jsonObj = (JSONObject) arrayResult.get(i);

                                    HashMap dataMap = new HashMap();
                                    dataMap.put("seq", jsonObj.get("seq"));
                                    dataMap.put("user_name", jsonObj.get("user_name"));
                                    dataMap.put("user_id", jsonObj.get("user_id"));
                                    dataMap.put("user_sex", jsonObj.get("user_sex"));
                                    dataMap.put("user_age", jsonObj.get("user_age"));
                                    dataMap.put("user_bbs_point", jsonObj.get("user_bbs_point"));
                                    dataMap.put("file_name", jsonObj.get("file_name"));

                                    dataMap.put("locale", jsonObj.get("locale"));
                                    dataMap.put("locale_name", jsonObj.get("locale_name"));
                                    dataMap.put("lat", jsonObj.get("lat"));
                                    dataMap.put("last_login_day", jsonObj.get("last_login_day"));
                                    dataMap.put("img_cnt", jsonObj.get("img_cnt"));
                                    dataMap.put("good_cnt", jsonObj.get("good_cnt"));
                                    dataMap.put("km", jsonObj.get("km"));
                                    dataMap.put("image_profile_reservation", jsonObj.get("image_profile_reservation"));

                                    talkList.add(dataMap);
                                }

                                // The next key is always params.key + 1, even when the returned
                                // page is empty.
                                callback.onResult(talkList, params.key + 1);

                            }
                        }

                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // The callback is not invoked, so this page is not delivered; the user is told.
                    DLog.d(DEBUG_TAG, "@@@@@@onFailure");
                    Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                }
            });
        }else if ("MY".equals(superApp.photoSearchMode)){

            Retrofit retrofit = new Retrofit.Builder().baseUrl("https://talk-server.example/")
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            final NaoService retrofitExService = retrofit.create(NaoService.class);

            JSONObject clientPara = new JSONObject();
            clientPara.put("user_id", superApp.myUserId);
            // Page number taken from the key, with the same filter-free body as the "MY" branch of
            // loadInitial.
            clientPara.put("pageNum", params.key);
            clientPara.put("gps_yn", "N");
            clientPara.put("my_lat", superApp.myLat);
            clientPara.put("my_lon", superApp.myLng);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("clientPara", clientPara);

            retrofitExService.photoTalkMyList(jsonObject.toString()).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if(response.isSuccessful()) {
                        JsonObject json = response.body();

                        if (json != null) {
                            JSONObject sendJson = (JSONObject)JSONValue.parse(String.valueOf(json));
                            JSONObject jsonResult = (JSONObject)sendJson.get("Result");

                            String isSuccess = jsonResult.get("isSuccess").toString();

                            // Any isSuccess value other than "01" ends the load without calling
                            // the callback or telling the user.
                            if ("01".equals(isSuccess)) {

                                String bbsCount = jsonResult.get("bbsCount").toString();

                                DLog.d(DEBUG_TAG, "## bbsCount : " + bbsCount);

                                List<HashMap> talkList = new ArrayList<>();

                                JSONArray arrayResult = (JSONArray)jsonResult.get("result");
                                for(int i = 0; i < arrayResult.size(); i++){
                                    JSONObject jsonObj = (JSONObject) arrayResult.get(i);

                                    HashMap dataMap = new HashMap();
                                    dataMap.put("seq", jsonObj.get("seq"));
                                    dataMap.put("user_name", jsonObj.get("user_name"));
                                    dataMap.put("user_id", jsonObj.get("user_id"));
                                    dataMap.put("user_sex", jsonObj.get("user_sex"));
                                    dataMap.put("user_age", jsonObj.get("user_age"));
                                    dataMap.put("user_bbs_point", jsonObj.get("user_bbs_point"));
                                    dataMap.put("file_name", jsonObj.get("file_name"));

                                    dataMap.put("locale", jsonObj.get("locale"));
                                    dataMap.put("locale_name", jsonObj.get("locale_name"));
                                    dataMap.put("lat", jsonObj.get("lat"));
                                    dataMap.put("last_login_day", jsonObj.get("last_login_day"));
                                    dataMap.put("img_cnt", jsonObj.get("img_cnt"));
                                    dataMap.put("good_cnt", jsonObj.get("good_cnt"));
                                    dataMap.put("km", jsonObj.get("km"));
                                    dataMap.put("image_profile_reservation", jsonObj.get("image_profile_reservation"));

                                    talkList.add(dataMap);
                                }

                                // Same key step as the "ALL" branch: page n hands on n + 1.
                                callback.onResult(talkList,params.key + 1);

                            }
                        }

                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    DLog.d(DEBUG_TAG, "@@@@@@onFailure");
                    // Failure gives only a toast here; the paging callback is not called.
                    Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
