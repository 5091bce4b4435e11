/*
 * Fills a RecyclerView with one line per user from a list of HashMap rows, showing name, sex, age
 * and distance in a colour chosen by sex, and opens MessageSendActivity for that user when the
 * line is tapped. The constructor keeps the given list itself, so getItemCount and
 * onBindViewHolder read whatever the list holds when the layout manager asks.
 */
package com.weldeno.talk.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.view.MessageSendActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class TopTalkAdapter extends RecyclerView.Adapter<TopTalkAdapter.ViewHolder> {
    private static final String DEBUG_TAG = "##TopTalkAdapter";
    ArrayList<HashMap> dataList;
    Context mContext;
    SuperApplication app = null;

    public TopTalkAdapter(Context context, ArrayList<HashMap> dataList) {
        this.mContext = context;
        this.dataList = dataList;
        // The application context must be a SuperApplication, or this cast throws
        // ClassCastException.
        app = (SuperApplication) context.getApplicationContext();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView talk_content;
        View view;

        public ViewHolder(View v) {
            super(v);
            view = v;
            talk_content = (TextView) v.findViewById(R.id.talk_content);
        }
    }


    // Create new views (invoked by the layout manager)
    @Override
    public TopTalkAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.top_talk_item, null);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        HashMap talkItem = dataList.get(position);
        Util.trim(talkItem.get("contents"));
        // Every field is read as "" + value, so a missing key shows as the text "null" instead of
        // failing.
        final String user_name = "" + talkItem.get("user_name");
        final String user_id = "" + talkItem.get("user_id");
        String user_sex = "" + talkItem.get("user_sex");
        String user_age = "" + talkItem.get("user_age");
        final String lat = "" + talkItem.get("lat");
        String km = "" + talkItem.get("km");

        // A lat of exactly "100.0" replaces the distance with "?", so the line ends in "?km".
        if("100.0".equals(lat)){
            km = "?";
        }

        String html_string = "";

        // Only a user_sex of exactly "여" gets the red font (#FF0000); any other value, including
        // "null", gets blue. For name A, age 25 and km 3, the text is "A, 여, 25, 3km ".
        if("여".equals(user_sex)){
            html_string = "<font color='#FF0000'>"+user_name + ", " +user_sex + ", " + user_age + ", "+ km +"km </font>";
        }else{
            html_string = "<font color='#0100FF'>"+user_name + ", " +user_sex + ", " + user_age + ", "+ km +"km </font>";
        }


        holder.talk_content.setText(Html.fromHtml(html_string));

        /* 리스너 등록 */
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, MessageSendActivity.class);
                it.putExtra("to_user_id", user_id);
                it.putExtra("to_user_name", user_name);
                // Chats opened from this list always send user_bbs_point as "0".
                it.putExtra("user_bbs_point", "0");
                mContext.startActivity(it);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }
}
