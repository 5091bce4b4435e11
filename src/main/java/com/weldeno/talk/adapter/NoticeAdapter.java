/*
 * Lists notices, one row per map in noticeList, showing each title and an admin byline with its
 * registration date. Tapping a row opens NoticeViewActivity with that notice's seq and replaces
 * the default transition with fade and hold animations.
 */
package com.weldeno.talk.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.view.NoticeViewActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.ViewHolder> {
    private static final String DEBUG_TAG = "##NoticeAdapter";
    Context mContext;
    /**
     * Each map is read by title, reg_date, view_cnt and seq, and getItemCount reports the list's
     * size.
     */
    ArrayList<HashMap> noticeList;
    SuperApplication app = null;

    public NoticeAdapter(Context context, ArrayList<HashMap> noticeList) {
        this.mContext = context;
        this.noticeList = noticeList;
        app = (SuperApplication)context.getApplicationContext();
    }
    public class ViewHolder extends RecyclerView.ViewHolder {
        //아이템 뷰의 속성을 정의한다.
        View view;
        TextView notice_tv_title, notice_tv_date;
        public ViewHolder(View v) {
            super(v);
            this.view = v;
            notice_tv_title = v.findViewById(R.id.notice_tv_title);
            notice_tv_date = v.findViewById(R.id.notice_tv_date);
        }
    }
    /**
     * The row is inflated with a null parent, so the layout_ attributes on its root are not
     * resolved against the RecyclerView.
     */
    @NonNull
    @Override
    public NoticeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //뷰를 생성만 해준다 .
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.notice_list_item, null);
        return new NoticeAdapter.ViewHolder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull NoticeAdapter.ViewHolder holder, int position) {
        //itemView안에 정보를 넣어주는작업
        HashMap msgItem = noticeList.get(position);
        String title      = Util.trim(msgItem.get("title"));
        // Concatenating with "" turns a missing value into "null"; for example, an absent reg_date
        // shows "관리자,null".
        String reg_date   = msgItem.get("reg_date") + "";
        String view_cnt   = msgItem.get("view_cnt") + "";
        // seq is captured by the click listener and is the only extra the detail screen receives.
        String seq   = msgItem.get("seq") + "";

        holder.notice_tv_title.setText(title);
        holder.notice_tv_date.setText("관리자," + reg_date);

        // The listener is replaced on each bind, so a recycled row opens the notice it now shows.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(mContext, NoticeViewActivity.class);
                it.putExtra("seq", seq);
                // The screen is started without a result; the transition override that follows
                // casts mContext, so it must be an Activity.
                mContext.startActivity(it);
                ((Activity)mContext).overridePendingTransition(R.anim.fade, R.anim.hold);
            }
        });
    }

    @Override
    public int getItemCount() {
        //몇개 추가 되는지 셋팅
        return noticeList.size();
    }
}
