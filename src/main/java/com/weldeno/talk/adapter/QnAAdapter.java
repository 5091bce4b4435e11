/*
 * Renders Q&A entries as chat-style rows: the user's question with its date and, when an answer
 * exists, an administrator bubble with a round call-center avatar. getView inflates a new qna_row
 * on every call and fills it from the HashMap at that index. No state passes between rows.
 * Visibility of the answer and question areas depends only on whether those texts are empty after
 * Util.trim.
 */
package com.weldeno.talk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import me.himanshusoni.chatmessageview.ChatMessageView;

public class QnAAdapter extends ArrayAdapter {

    private static final String DEBUG_TAG = "##QnAAdapter";

    private Context mContext = null;
    private ArrayList<HashMap> items;
    private SuperApplication superApp;

    public QnAAdapter(Context context, int textViewResourceId, ArrayList items){
        super(context, textViewResourceId, items);
        mContext = context;
        superApp = (SuperApplication)this.mContext.getApplicationContext();
        this.items = items;}


    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        // A freshly inflated row starts with the layout's default visibility for the answer area,
        // so only a nonempty answer changes it.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.qna_row, null);

        HashMap msgVo = items.get(i);
        // A null entry returns the unfilled row.
        if (msgVo != null) {
            String question = Util.trim(msgVo.get("question"));
            String answer = Util.trim(msgVo.get("answer"));
            String read_yn = Util.trim(msgVo.get("read_yn"));
            String question_date = Util.trim(msgVo.get("question_date"));
            String answer_date = Util.trim(msgVo.get("answer_date"));

            TextView msg_my = (TextView) v.findViewById(R.id.txt_qna_msg_my);
            TextView time_my = (TextView) v.findViewById(R.id.qna_time_my);
            msg_my.setText(question);
            time_my.setText(question_date);

            TextView msg_you = (TextView) v.findViewById(R.id.txt_qna_msg_you);
            TextView time_you = (TextView) v.findViewById(R.id.qna_time_you);
            TextView name_you = (TextView) v.findViewById(R.id.qna_name_you);
            ImageView img_you = (ImageView) v.findViewById(R.id.image_qna_you);

            // 답변이 있으면 관리자 답변 영역을 보여준다.
            if (!"".equals(answer)) {
                ((LinearLayout) v.findViewById(R.id.qna_answer)).setVisibility(View.VISIBLE);
                // The avatar is a local drawable, circle-cropped, with itself as placeholder.
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.placeholder(R.drawable.call_center);
                Glide.with(mContext).load(R.drawable.call_center)
                        .apply(requestOptions.fitCenter().circleCrop()).into(img_you);
                time_you.setText(answer_date);
                name_you.setText("관리자");
                msg_you.setText(answer);
            }

            // An empty question hides the user bubble, so an answer-only entry shows just the
            // administrator side.
            if ("".equals(question)) {
                ((ChatMessageView) v.findViewById(R.id.qna_question)).setVisibility(View.GONE);
            } else {
                ((ChatMessageView) v.findViewById(R.id.qna_question)).setVisibility(View.VISIBLE);
            }
        }

        return v;
    }


}
