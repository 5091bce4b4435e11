/*
 * Declares the server's POST endpoints under api/talk/ for Retrofit, which turns each method into
 * a Call that runs when executed or enqueued. Paths ending in .json take a pre-serialized String
 * body with a Content-Type: application/json header. Paths ending in .do are form-url-encoded from
 * a field map. Every method returns Call<JsonObject>, so the Retrofit instance must have
 * converters able to write the String body and read a JSON object response.
 */
package com.weldeno.talk.nao;

import com.google.gson.JsonObject;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface NaoService {

    @Headers("Content-Type: application/json")
    @POST("api/talk/getUserInfo.json")
    Call<JsonObject> getUserInfo(@Body String body);

    @Headers("Content-Type: application/json")
    @POST ("api/talk/getHomePoint.json")
    Call<JsonObject> getHomePoint (@Body String body);

    @Headers("Content-Type: application/json")
    @POST ("api/talk/getPoint.json")
    Call<JsonObject> getPoint (@Body String body);

    @Headers("Content-Type: application/json")
    @POST ("api/talk/getAppNotice.json")
    Call<JsonObject> getAppNotice (@Body String body);

    @FormUrlEncoded
    @POST("api/talk/updateUserGps.do")
    Call<JsonObject> getGeoData(@FieldMap HashMap<String, Object> param);

    @FormUrlEncoded
    @POST("api/talk/insertVcChatLiveStart.do")
    Call<JsonObject> pointStartOut(@FieldMap HashMap<String, Object> param);

    @FormUrlEncoded
    @POST("api/talk/insertVcChatLiveEnd.do")
    Call<JsonObject> pointEndOut(@FieldMap HashMap<String, Object> param);

    @FormUrlEncoded
    @POST("api/talk/insertVcPhoneLiveStart.do")
    Call<JsonObject> pointPhoneStartOut(@FieldMap HashMap<String, Object> param);

    @FormUrlEncoded
    @POST("api/talk/insertVcPhoneLiveEnd.do")
    Call<JsonObject> pointPhoneEndOut(@FieldMap HashMap<String, Object> param);

    @Headers("Content-Type: application/json")
    @POST ("api/talk/sendPush.json")
    Call<JsonObject> pushMessage(@Body String body);

    /**
     * Like the other .json endpoints, any paging or filter values must already be inside the
     * String body.
     */
    @Headers("Content-Type: application/json")
    @POST("api/talk/groupTalkList.json")
    Call<JsonObject> groupTalkList(@Body String body);

    @Headers("Content-Type: application/json")
    @POST("api/talk/getUserBlock.json")
    Call<JsonObject> checkUserBlock(@Body String body);

    @Headers("Content-Type: application/json")
    @POST ("api/talk/talkGpsList.json")
    Call<JsonObject> talkGpsList(@Body String body);

    @Headers("Content-Type: application/json")
    @POST ("api/talk/talkGpsListNew.json")
    Call<JsonObject> talkGpsListNew(@Body String body);

    @Headers("Content-Type: application/json")
    @POST ("api/talk/photoTalkList.json")
    Call<JsonObject> photoTalkList(@Body String body);

    @FormUrlEncoded
    @POST("api/talk/deleteTalkBlock.do")
    Call<JsonObject> deleteTalkBlock(@FieldMap HashMap<String, Object> param);

    @FormUrlEncoded
    @POST("api/talk/insertTalkBlock.do")
    Call<JsonObject> insertTalkBlock(@FieldMap HashMap<String, Object> param);

    @FormUrlEncoded
    @POST("api/talk/updateConfig.do")
    Call<JsonObject> updateConfig(@FieldMap HashMap<String, Object> param);

    @Headers("Content-Type: application/json")
    @POST("api/talk/imgTalkList.json")
    Call<JsonObject> camTalkList(@Body String body);

    @Headers("Content-Type: application/json")
    @POST("api/talk/photoTalkMyList.json")
    Call<JsonObject> photoTalkMyList(@Body String body);

    @Headers("Content-Type: application/json")
    @POST("api/talk/getUserImgTalk.json")
    Call<JsonObject> getUserImgTalk(@Body String body);

    @FormUrlEncoded
    @POST("api/talk/saveInAppPointV7.do")
    Call<JsonObject> saveInAppPoint(@FieldMap HashMap<String, Object> param);

    @FormUrlEncoded
    @POST("api/talk/updateTalkMemberType.do")
    Call<JsonObject> updateTalkMemberType(@FieldMap HashMap<String, Object> param);
}
