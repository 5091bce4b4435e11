/*
 * Lists talk members as rows with a rounded thumbnail, a bold name and a "sex,age" line, taken
 * from a caller-owned list of HashMap rows. Rows with a user_img load a center-cropped "crop_"
 * thumbnail and hide the no-image marker. Rows without one clear the image view and show the
 * marker. updateConfig posts talk_code and user_id, with use_yn "Y" and talk_type "user", through
 * NaoService.updateTalkMemberType. On a parsed response it calls TalkMemberListActivity.reload so
 * the list is fetched again.
 */
package com.weldeno.talk.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.JsonObject;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.nao.NaoService;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.view.TalkMemberListActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TalkMemberListAdapter extends RecyclerView.Adapter<TalkMemberListAdapter.ViewHolder> {

    private static final String DEBUG_TAG = "##TolkMemberListAdapter";

    private Context mContext;

    private SuperApplication superApp;

    private TalkMemberListActivity mActivity;

    /**
     * Same list object the caller passed in; it is read on each bind and count.
     */
    ArrayList<HashMap> dataList;

    public TalkMemberListAdapter(Context context, ArrayList<HashMap> listData, TalkMemberListActivity activity) {
        superApp = (SuperApplication) context.getApplicationContext();

        mContext = context;
        mActivity = activity;
        this.dataList = listData;
        DLog.d(DEBUG_TAG, "## TolkMemberListAdapter");

    }
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView talk_member_title;
        TextView talk_member_info;

        ImageView talk_member_img_view;
        TextView  talk_member_img_yn;

        LinearLayout talk_member_list_ll;


        public ViewHolder(View v) {
            super(v);

            talk_member_title = (TextView) v.findViewById(R.id.talk_member_title);
            talk_member_info = (TextView) v.findViewById(R.id.talk_member_info);
            talk_member_img_view = (ImageView) v.findViewById(R.id.talk_member_img_view);
            talk_member_img_yn = (TextView) v.findViewById(R.id.talk_member_img_yn);

            talk_member_list_ll = (LinearLayout) v.findViewById(R.id.talk_member_list_ll);

        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.talk_member_list_item, null);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

        final HashMap talkItem = dataList.get(position);
        final String talk_code = ""+talkItem.get("talk_code");
        final String talk_type = ""+talkItem.get("talk_type");
        final String user_img = Util.trim(talkItem.get("user_img"));
        final String memo = Util.trim(talkItem.get("memo"));
        final String use_yn = Util.trim(talkItem.get("use_yn"));
        final String user_name = ""+talkItem.get("user_name");
        final String user_id= ""+talkItem.get("user_id");
        final String user_sex= ""+talkItem.get("user_sex");
        final String user_age= ""+talkItem.get("user_age");

        String reg_date = ""+talkItem.get("reg_date");

        // A nonempty image name takes the thumbnail path; empty or blank takes the no-image path.
        if(!"".equals(Util.trim(user_img))) {

            // CenterCrop runs first so the 20-pixel corner rounding is applied to the cropped
            // bitmap.
            MultiTransformation multiOption = new MultiTransformation<>(new CenterCrop(), new RoundedCorners(20));

            // For user 7 and image p.jpg, the path ends in /7/thum/crop_p.jpg.
            String talk_img_url = "https://app-server.example/upload/talk/"+user_id+"/thum/crop_"+user_img;


            Glide.with(mContext)
                    .load(talk_img_url)
                    .apply(RequestOptions.bitmapTransform(multiOption))
                    .into(holder.talk_member_img_view);

            holder.talk_member_img_yn.setVisibility(View.GONE);
        }else{
            // Loading an empty model replaces any request still attached to this recycled view, so
            // a previous row's thumbnail does not stay.
            Glide.with(mContext)
                    .load("")
                    .into(holder.talk_member_img_view);

            holder.talk_member_img_yn.setVisibility(View.VISIBLE);
        }
        holder.talk_member_title.setText(Html.fromHtml("<font color='#000000'><b>"+user_name+"</b></font>"));

        // Shown as e.g. "M,25"; missing keys read "null,null".
        holder.talk_member_info.setText(Html.fromHtml("<font color='#000000'>"+user_sex+","+user_age+"</font>"));

    }

    /**
     * Builds a new Retrofit client per call. The update runs asynchronously, and Retrofit's
     * callbacks arrive on the Android main thread.
     */
    public void updateConfig(final ViewHolder holder, String talk_code, String user_id){

        Retrofit retrofit = new Retrofit.Builder().baseUrl("https://app-server.example/")
                .addConverterFactory(GsonConverterFactory.create()).build();
        final NaoService retrofitExService = retrofit.create(NaoService.class);

        // Request body: the member's talk_code and user_id, set active ("Y") with type "user".
        HashMap<String, Object> msgMap = new HashMap<>();
        msgMap.put("talk_code", talk_code);
        msgMap.put("user_id", user_id);
        msgMap.put("use_yn", "Y");
        msgMap.put("talk_type", "user");

        retrofitExService.updateTalkMemberType(msgMap).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A non-2xx status or empty body does nothing, so the list is not reloaded.
                if (response.isSuccessful()) {
                    JsonObject gsonObject = response.body();
                    if (gsonObject != null) {
                        // The Gson body is serialized to text and reparsed with json-simple. It
                        // must contain Result.isSuccess, or the callback throws
                        // NullPointerException.
                        JSONObject jsonResult = (JSONObject) JSONValue.parse(String.valueOf(gsonObject));
                        JSONObject strResult = (JSONObject) jsonResult.get("Result");
                        String isSuccess = strResult.get("isSuccess").toString();

                        // Any code other than "01" is only logged. reload still runs, so the list
                        // shows the server's current state either way.
                        if (!"01".equals(isSuccess)) {
                            DLog.e(DEBUG_TAG, "오류");

                        }

                        mActivity.reload();
                    }

                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network or conversion failure is only logged; the list stays as it was.
                DLog.d(DEBUG_TAG, "@@@@@@onFailure");
            }
        });

    }
    @Override
    public int getItemCount() {
        // Row count comes straight from the caller's list.
        return dataList.size();
    }
}
