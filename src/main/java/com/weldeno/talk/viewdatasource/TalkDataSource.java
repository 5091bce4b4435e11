/*
 * Supplies a paged list of talk rows. Each page comes from the server's talkGpsList call, using a
 * JSON request built from search and location fields held on the SuperApplication. Each entry in
 * the reply's result array becomes one HashMap. Pages are keyed by a Long page number: loadInitial
 * fetches FIRST_PAGE and hands back FIRST_PAGE + 1 as the next key, and each loadAfter fetches
 * params.key and hands back params.key + 1. Both loads first rewrite the shared search fields in
 * place on the application object, so later readers see the rewritten values. Only loadInitial
 * shows and hides the progress dialog.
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
import com.weldeno.talk.fragment.NoticeFragment;
import com.weldeno.talk.nao.NaoService;
import com.weldeno.talk.util.DLog;
import com.preference.PowerPreference;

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

/**
 * Rows are raw HashMaps keyed by the server's field names, so adapters must look values up with
 * those same string keys.
 */
public class TalkDataSource extends PageKeyedDataSource<Long, HashMap> {
    private static final String DEBUG_TAG = "##TalkDataSource";

    /**
     * This value is never put into the request. It only sizes the PagedList configs that read it,
     * so the number of rows per page is whatever the server returns.
     */
    public static int PAGE_SIZE = 20;
    /**
     * A fresh load, including one after invalidate, always starts here. Keys then run 1, 2, 3 as
     * each onResult passes on key + 1.
     */
    public static long FIRST_PAGE = 1;

    /**
     * Shared application object whose search and location fields are both read into each request
     * and rewritten by the loads.
     */
    private SuperApplication superApp = null;

    private int banner_int = 0;
    private int notice_int = 0;

    private Context mContext;
    /**
     * Optional progress dialog. Every use checks for null, so passing null simply turns the
     * progress display off.
     */
    private Dialog mDialog;

    private NoticeFragment mFragment;

    /**
     * The Application must be a SuperApplication, or the cast throws ClassCastException.
     */
    public TalkDataSource(@NonNull Application application, Dialog dialog) {
        mContext = application.getApplicationContext();
        superApp = (SuperApplication) application;
        mDialog = dialog;
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<Long> params, @NonNull final LoadInitialCallback<Long, HashMap> callback) {
        // A new Retrofit client is built on each load. Scalars is registered first, so String
        // values are handled as plain text, and Gson handles the types Scalars does not, such as
        // the JsonObject reply.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://talk.example/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        NaoService retrofitExService = retrofit.create(NaoService.class);

        // param - Start
        JSONObject clientPara = new JSONObject();

        // A sex of '전체' is sent as an empty string. The field is overwritten on the shared
        // application object, so it stays empty afterward too.
        if ("전체".equals(superApp.searchSex)) {
            superApp.searchSex = "";
        }

        // Area is normalized the other way round: an empty area becomes '전체' before it is sent,
        // and that value is kept on the application object.
        if ("".equals(superApp.searchArea)) {
            superApp.searchArea = "전체";
        }

        // With GPS on, a coordinate equal to the literal '100.000' is replaced by the value saved
        // under 'myLat' or 'myLng' in the default PowerPreference file. Any other value is sent
        // unchanged, and the replacement is written back to the application object.
        if ("Y".equals(superApp.myGpsYn)) {
            if ("100.000".equals(superApp.myLat)) {
                superApp.myLat = PowerPreference.getDefaultFile().getString("myLat");
            }
            if ("100.000".equals(superApp.myLng)) {
                superApp.myLng = PowerPreference.getDefaultFile().getString("myLng");
            }
        }

        DLog.d(DEBUG_TAG, "## @@@@@@@@@@@@@ searchArea : " + superApp.searchArea);

        // The request takes the shape {"clientPara": {...}} and is serialized to text only once
        // complete. search_age is always sent empty.
        clientPara.put("app_type",          "OF");
        clientPara.put("user_id",           superApp.myUserId);
        // The initial load always asks for FIRST_PAGE, whatever load size the params request.
        clientPara.put("pageNum",           FIRST_PAGE);

        clientPara.put("search_sex",        superApp.searchSex);
        clientPara.put("search_age",        "");
        clientPara.put("search_area",       superApp.searchArea);

        clientPara.put("gps_yn",            superApp.myGpsYn);
        clientPara.put("my_lat",            superApp.myLat);
        clientPara.put("my_lon",            superApp.myLng);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("clientPara", clientPara);

        // The show is posted to the main looper because Dialog must be touched on the main thread,
        // and loadInitial is not guaranteed to run there.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // progress dialog 가 화면에 보여주기
                if(mDialog != null && !mDialog.isShowing()) {
                    mDialog.show();
                }
            }
        });

        // param - End

        retrofitExService.talkGpsList(jsonObject.toString()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Non-success statuses, empty bodies and any isSuccess other than '01' all skip
                // onResult. Every path still reaches the dismiss below.
                if (response.isSuccessful()) {
                    JsonObject responseBody = response.body();
                    if (responseBody != null) {
                        // The Gson JsonObject is turned back into JSON text by string
                        // concatenation and reparsed with json-simple, so the rest of the parsing
                        // works on json-simple maps and lists.
                        JSONObject parsed          = (JSONObject)JSONValue.parse(response.body() + "");
                        // Expected reply: {"Result": {"isSuccess": "01", "bbsCount": ...,
                        // "result": [ {...}, ... ]}}.
                        JSONObject jsonResult      = (JSONObject)parsed.get("Result");

                        String isSuccess           = jsonResult.get("isSuccess").toString();

                        if ("01".equals(isSuccess)) {
                            // bbsCount is only logged. It sets no total, because placeholders are
                            // off and the onResult form used here takes no count.
                            String bbsCount            = jsonResult.get("bbsCount").toString();
                            DLog.d(DEBUG_TAG, "## bbsCount : " + bbsCount);

                            List<HashMap> talkList = new ArrayList<HashMap>();
                            JSONArray arrayResult      = (JSONArray)jsonResult.get("result");

                            // Each row copies exactly these eighteen keys; a key missing from the
                            // row maps to null, and any other field is dropped. Values keep their
                            // json-simple types, so badgeList stays a JSONArray if the server
                            // sends an array.
                            for (int rr = 0 ; rr < arrayResult.size(); rr++) {
                                JSONObject jsonObj = (JSONObject)arrayResult.get(rr);

                                HashMap dataMap = new HashMap();

                                dataMap.put("user_name", jsonObj.get("user_name"));
                                dataMap.put("title", jsonObj.get("title"));
                                dataMap.put("user_id", jsonObj.get("user_id"));
                                dataMap.put("user_sex", jsonObj.get("user_sex"));
                                dataMap.put("user_area", jsonObj.get("user_area"));
                                dataMap.put("user_age", jsonObj.get("user_age"));
                                dataMap.put("user_bbs_point", jsonObj.get("user_bbs_point"));
                                dataMap.put("talk_img", jsonObj.get("talk_img"));
                                dataMap.put("user_img", jsonObj.get("user_img"));
                                dataMap.put("lat", jsonObj.get("lat"));
                                dataMap.put("km", jsonObj.get("km"));
                                dataMap.put("days", jsonObj.get("days"));
                                dataMap.put("times", jsonObj.get("times"));
                                dataMap.put("last_login_day", jsonObj.get("last_login_day"));
                                dataMap.put("best_talk", jsonObj.get("best_talk"));
                                dataMap.put("talk_type", jsonObj.get("talk_type"));
                                dataMap.put("badgeList", jsonObj.get("badgeList"));
                                dataMap.put("badgeListCnt", jsonObj.get("badgeListCnt"));

                                talkList.add(dataMap);
                            }

                            // A null previous key tells the paging library there is nothing before
                            // this page. With FIRST_PAGE = 1, the next key handed on is 2.
                            callback.onResult(talkList, null, FIRST_PAGE + 1);
                        }
                    }
                }

                // progress dialog 가 화면에 보였다면 감추기
                if(mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A failed call delivers no page; the user is told, and the dialog is hidden.
                DLog.d(DEBUG_TAG, "@@@@@@loadInitial onFailure");
                Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();

                // progress dialog 가 화면에 보였다면 감추기
                if(mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        });
    }

    /**
     * Left empty because loadInitial passes null as the previous key, so the paging library never
     * asks for an earlier page.
     */
    @Override
    public void loadBefore(@NonNull LoadParams<Long> params, @NonNull LoadCallback<Long, HashMap> callback) {

    }

    /**
     * Builds the same request as loadInitial, except that pageNum is params.key, the key handed on
     * by the previous onResult; for example, key 2 fetches page 2 and passes 3 on. This path never
     * shows or hides the progress dialog.
     */
    @Override
    public void loadAfter(@NonNull LoadParams<Long> params, @NonNull final LoadCallback<Long, HashMap> callback) {
        DLog.d(DEBUG_TAG, "@@@@@@loadAfter params.key : " + String.valueOf(params.key));

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://talk.example/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        NaoService retrofitExService = retrofit.create(NaoService.class);

        // param - Start
        JSONObject clientPara = new JSONObject();

        // The same in-place normalization as loadInitial, repeated so that search fields changed
        // between pages are normalized again before they are sent.
        if ("전체".equals(superApp.searchSex)) {
            superApp.searchSex = "";
        }

        if ("".equals(superApp.searchArea)) {
            superApp.searchArea = "전체";
        }

        if ("Y".equals(superApp.myGpsYn)) {
            if ("100.000".equals(superApp.myLat)) {
                superApp.myLat = PowerPreference.getDefaultFile().getString("myLat");
            }
            if ("100.000".equals(superApp.myLng)) {
                superApp.myLng = PowerPreference.getDefaultFile().getString("myLng");
            }
        }

        clientPara.put("app_type",          "OF");
        clientPara.put("user_id",           superApp.myUserId);
        // params.key is a Long, and json-simple writes it as a JSON number, just as FIRST_PAGE is
        // written in loadInitial.
        clientPara.put("pageNum",           params.key);

        clientPara.put("search_sex",        superApp.searchSex);
        clientPara.put("search_age",        "");
        clientPara.put("search_area",       superApp.searchArea);

        clientPara.put("gps_yn",            superApp.myGpsYn);
        clientPara.put("my_lat",            superApp.myLat);
        clientPara.put("my_lon",            superApp.myLng);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("clientPara", clientPara);

        // param - End

        retrofitExService.talkGpsList(jsonObject.toString()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JsonObject responseBody = response.body();
                    if (responseBody != null) {
                        JSONObject parsed          = (JSONObject)JSONValue.parse(response.body() + "");
                        JSONObject jsonResult      = (JSONObject)parsed.get("Result");

                        String isSuccess           = jsonResult.get("isSuccess").toString();

                        // Only '01' delivers a page. For any other value, onResult is not called
                        // and no toast is shown.
                        if ("01".equals(isSuccess)) {
                            String bbsCount            = jsonResult.get("bbsCount").toString();
                            DLog.d(DEBUG_TAG, "## bbsCount : " + bbsCount);

                            List<HashMap> talkList = new ArrayList<HashMap>();
                            JSONArray arrayResult      = (JSONArray)jsonResult.get("result");

                            for (int rr = 0 ; rr < arrayResult.size(); rr++) {
                                JSONObject jsonObj = (JSONObject)arrayResult.get(rr);

                                HashMap dataMap = new HashMap();

                                dataMap.put("user_name", jsonObj.get("user_name"));
                                dataMap.put("title", jsonObj.get("title"));
                                dataMap.put("user_id", jsonObj.get("user_id"));
                                dataMap.put("user_sex", jsonObj.get("user_sex"));
                                dataMap.put("user_area", jsonObj.get("user_area"));
                                dataMap.put("user_age", jsonObj.get("user_age"));
                                dataMap.put("user_bbs_point", jsonObj.get("user_bbs_point"));
                                dataMap.put("talk_img", jsonObj.get("talk_img"));
                                dataMap.put("user_img", jsonObj.get("user_img"));
                                dataMap.put("lat", jsonObj.get("lat"));
                                dataMap.put("km", jsonObj.get("km"));
                                dataMap.put("days", jsonObj.get("days"));
                                dataMap.put("times", jsonObj.get("times"));
                                dataMap.put("last_login_day", jsonObj.get("last_login_day"));
                                dataMap.put("best_talk", jsonObj.get("best_talk"));
                                dataMap.put("talk_type", jsonObj.get("talk_type"));
                                dataMap.put("badgeList", jsonObj.get("badgeList"));
                                dataMap.put("badgeListCnt", jsonObj.get("badgeListCnt"));

                                talkList.add(dataMap);
                            }

                            // The next key is params.key + 1 however many rows arrived; for
                            // example, key 3 hands on 4.
                            callback.onResult(talkList, params.key + 1);
                        }
                    } else {
                        // This toast appears only for a successful status with an empty body.
                        // Other statuses show nothing; a failed call has its own toast below.
                        Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                DLog.d(DEBUG_TAG, "@@@@@@loadAfter onFailure");
                // The same toast as the initial load's failure path. No dialog handling is needed
                // here because loadAfter never shows the dialog.
                Toast.makeText(mContext, "오류!!", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
