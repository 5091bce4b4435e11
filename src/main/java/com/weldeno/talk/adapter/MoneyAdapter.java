/*
 * Shows a list of refund requests in a RecyclerView, one row per map in bankList.
 * onCreateViewHolder inflates a row, and ViewHolder keeps its two text views. onBindViewHolder
 * reads the map at the position and writes into them the bank account, the requested amount, the
 * request date and the deposit status. The list is stored by reference and not copied, so the
 * caller must notify the adapter after changing it.
 */
package com.weldeno.talk.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class MoneyAdapter extends RecyclerView.Adapter<MoneyAdapter.ViewHolder> {
    private static final String DEBUG_TAG = "##MoneyAdapter";
    Context mContext;

    /**
     * Each map is read by the keys bank, bank_name, bank_num, reg_date, end_date, out_point and
     * stat, and getItemCount reports the list's size.
     */
    ArrayList<HashMap> bankList;
    SuperApplication superApp = null;

    public MoneyAdapter(Context context, ArrayList<HashMap> bankList) {
        this.mContext = context;
        this.bankList = bankList;
        superApp = (SuperApplication)context.getApplicationContext();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        //아이템 뷰의 속성을 정의한다.
        View view;
        TextView bank_tv_title, bank_tv_date;

        public ViewHolder(View v) {
            super(v);
            this.view = v;
            bank_tv_title = v.findViewById(R.id.bank_tv_title);
            bank_tv_date = v.findViewById(R.id.bank_tv_date);
        }
    }
    /**
     * The row is inflated with a null parent, so the layout_ attributes on the row's root are not
     * resolved against the RecyclerView.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //뷰를 생성만 해준다 . 
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.money_list_item, null);
        return new ViewHolder(v);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull MoneyAdapter.ViewHolder holder, int position) {
        //itemView안에 정보를 넣어주는작업
        HashMap msgItem = bankList.get(position);
        String bank = Util.trim(msgItem.get("bank"));
        String bank_name = Util.trim(msgItem.get("bank_name"));
        String bank_num = Util.trim(msgItem.get("bank_num"));
        // Concatenating with "" turns a missing key into the text "null" instead of throwing; for
        // example, an absent reg_date prints "신청일 : null".
        String reg_date = "" + msgItem.get("reg_date");
        String end_date = "" + msgItem.get("end_date");
        String out_point = "" + msgItem.get("out_point");
        String stat = "" + msgItem.get("stat");
        // Only the exact string "Y" counts as deposited; null, "N" or anything else shows the
        // waiting text.
        String stat_txt = ("Y".equals(stat)) ? "입금 완료" : "입금 대기중";

        // out_point must be a plain integer string, or parseInt throws and the bind fails; for
        // example, "5000" becomes 5000 and is shown as both 5000별 and 5000원.
        int out_money = Integer.parseInt(out_point);

        holder.bank_tv_title.setText(
                bank + "(" + bank_name + "-" + bank_num + ")" +
                        "\n환급신청 금액 : " + out_money + "별 (" + out_money + "원)");
        holder.bank_tv_date.setText(
                "신청일 : " + reg_date + ", " + stat_txt + "\n실 입금은 수수료등을 뺀 금액을 입금하여 드립니다. 약관 참조");
    }

    @Override
    public int getItemCount() {
        //몇개 추가 되는지 셋팅
        return bankList.size();
    }
}
