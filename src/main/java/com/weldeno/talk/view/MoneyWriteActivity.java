/*
 * Lets a user ask for a payout of stars to a bank account. onCreate binds the form and calls getR,
 * which requests the user's star balance. The handler takes that reply, stores it in user_r and
 * sets up the slider or a minimum-amount notice. Pressing save checks each field, compares the
 * amount with user_r and the 5,000 minimum, then posts the form. The handler's second branch
 * handles that reply, returning RESULT_OK to the caller on success.
 */
package com.weldeno.talk.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapDropDown;
import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.nao.Nao;
import com.weldeno.talk.nao.NaoJson;
import com.weldeno.talk.util.CustomBootstrapStyle;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.Util;

import java.util.HashMap;

import org.json.simple.JSONObject;

public class MoneyWriteActivity extends AppCompatActivity implements View.OnClickListener{
    private static final String DEBUG_TAG  = "##MoneyWriteActivity";
    private SuperApplication superApp;
    private Context mContext;
    private TextView user_out_point, user_out_point_notice;
    private BootstrapEditText user_bank_out_point;
    private EditText user_bank_num, user_bank_name, user_jumin1, user_jumin2, user_bank_addr;
    private BootstrapDropDown user_bank;
    private BootstrapButton user_money_save_btn;
    private SeekBar seekBar;
    /**
     * Each starts empty. user_bank_str stays empty until a bank is picked, and user_r stays empty
     * until a successful balance reply arrives; the save checks test for these empty values.
     */
    private String user_bank_str = "", user_r = "", user_w = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.money_write);
        superApp = (SuperApplication) getApplicationContext();
        mContext = this;
        // Marks the window secure, so the screen holding account and personal details is kept out
        // of screenshots and screen recordings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        Toolbar actionBarToolbar = (Toolbar) findViewById(R.id.money_toolbar);
        actionBarToolbar.setTitleTextColor(superApp.textColor);
        actionBarToolbar.setTitle("별 환급 신청");
        actionBarToolbar.showOverflowMenu();
        setSupportActionBar(actionBarToolbar);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(superApp.actionBarColor));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Toolbar back navigation goes through the overridden finish, so it gets the same fade
        // transition as the back key.
        actionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        user_out_point = (TextView) findViewById(R.id.user_out_point);
        user_out_point_notice = (TextView) findViewById(R.id.user_out_point_notice);

        user_bank_num = (BootstrapEditText) findViewById(R.id.user_bank_num);
        user_bank_name = (BootstrapEditText) findViewById(R.id.user_bank_name);
        user_jumin1 = (BootstrapEditText) findViewById(R.id.user_jumin1);
        user_jumin2 = (BootstrapEditText) findViewById(R.id.user_jumin2);
        user_bank_addr = (BootstrapEditText) findViewById(R.id.user_bank_addr);

        CustomBootstrapStyle button_style = new CustomBootstrapStyle(mContext);

        user_money_save_btn = (BootstrapButton) findViewById(R.id.user_money_save_btn);
        user_money_save_btn.setBootstrapBrand(button_style);
        user_money_save_btn.setOnClickListener(this);

        user_bank_out_point = (BootstrapEditText) findViewById(R.id.user_bank_out_point);

        seekBar = (SeekBar)findViewById(R.id.seekBar1);
        // Only progress changes matter. Each one writes the number into the amount field, so the
        // slider and typed text share one field and the save handler reads whichever was set last.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                user_bank_out_point.setText(""+progress);
                // Moves the cursor to the end of the new text. Without this, setText leaves it at
                // the start and the user's next keystroke would go in front of the digits.
                user_bank_out_point.setSelection(user_bank_out_point.getText().length());
            }
        });

        // Declared final so the drop-down listener can use it. The listener's id is used as an
        // index into this array, so the array order must match the drop-down items.
        final String[] bankArr = getResources().getStringArray(R.array.bank);

        user_bank = (BootstrapDropDown) findViewById(R.id.user_bank);
        user_bank.setOnDropDownItemClickListener(new BootstrapDropDown.OnDropDownItemClickListener() {
            @Override
            public void onItemClick(ViewGroup parent, View v, int id) {
                DLog.d(DEBUG_TAG, "bank onItemClick : " + bankArr[id]);

                user_bank.setText(bankArr[id]);

                // Keeps the chosen bank name separately, since the save check reads this field and
                // not the drop-down's text.
                user_bank_str = bankArr[id];
            }
        });

        // Called last so that every view the handler writes to is already bound when the balance
        // reply comes back.
        getR();
    }


    /**
     * 사용자 별 정보 가져오기
     * @ arg : user_id
     */
    public void getR(){

        try {

            JSONObject params  = new JSONObject();
            JSONObject clientParm = new JSONObject();
            // The balance reply is routed through the handler. The code 100 given below is the
            // value the handler's balance branch checks.
            String url = "https://talk-api.example/"+"api/talk/getR.json";

            clientParm.put("user_id", superApp.myUserId);
            params.put("clientPara", clientParm);

            NaoJson naoJson = new NaoJson(handler, url, mContext, false, 100);
            naoJson.execute(params);


        } catch (Exception e) {
            // A failure here is only printed. user_r then stays empty, so every save attempt shows
            // the not-enough-stars message.
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){

            case R.id.user_money_save_btn :
                String user_bank_num_txt = Util.trim(user_bank_num.getText().toString());
                String user_bank_name_txt = Util.trim(user_bank_name.getText().toString());
                String user_jumin1_txt = Util.trim(user_jumin1.getText().toString());
                String user_jumin2_txt = Util.trim(user_jumin2.getText().toString());
                String user_bank_addr_txt = Util.trim(user_bank_addr.getText().toString());
                String user_bank_out_point_str = Util.trim(user_bank_out_point.getText().toString());

                DLog.d(DEBUG_TAG, "user_bank_out_point_str : "+user_bank_out_point_str);
                DLog.d(DEBUG_TAG, "user_bank_str : "+user_bank_str);

                // The checks run in form order and stop at the first empty field, so only one
                // toast appears per press.
                if("".equals(Util.trim(user_bank_out_point_str))){
                    Toast.makeText(mContext, "환급액을 입력 하세요", Toast.LENGTH_SHORT).show();
                }else if("".equals(Util.trim(user_bank_str))){
                    Toast.makeText(mContext, "입금 받을 은행을 선택 하세요", Toast.LENGTH_SHORT).show();
                }else if("".equals(Util.trim(user_bank_num_txt))){
                    Toast.makeText(mContext, "계좌번호를 입력 하세요", Toast.LENGTH_SHORT).show();
                }else if("".equals(Util.trim(user_bank_name_txt))){
                    Toast.makeText(mContext, "예금주를 입력 하세요", Toast.LENGTH_SHORT).show();
                }else if("".equals(Util.trim(user_jumin1_txt))){
                    Toast.makeText(mContext, "주민번호를 입력 하세요", Toast.LENGTH_SHORT).show();
                }else if("".equals(Util.trim(user_jumin2_txt))){
                    Toast.makeText(mContext, "주민번호를 입력 하세요", Toast.LENGTH_SHORT).show();
                }else if("".equals(Util.trim(user_bank_addr_txt))){
                    Toast.makeText(mContext, "주소를 입력 하세요", Toast.LENGTH_SHORT).show();
                } else {
                    // Removes the letter R, spaces and commas before parsing; for example "5,000
                    // R" becomes "5000". Any other character left behind makes Integer.parseInt
                    // throw.
                    String out_r = user_bank_out_point_str.replaceAll("R", "").replaceAll(" ", "").replaceAll(",", "");

                    DLog.d(DEBUG_TAG, "user_r : "+user_r);
                    DLog.d(DEBUG_TAG, "out_r : "+out_r);

                    // An empty user_r means the balance was never loaded, and it is tested first
                    // so parseInt is never called on an empty string. For example, user_r "7000"
                    // with out_r "8000" is refused here.
                    if("".equals(user_r) || Integer.parseInt(user_r) < Integer.parseInt(out_r)){
                        Toast.makeText(mContext, "보유한 별이 부족 합니다..", Toast.LENGTH_SHORT).show();
                    } else {
                        // The minimum is checked only after the balance, so an amount both too
                        // large and under 5,000 gets the balance message.
                        if(Integer.parseInt(out_r) < 5000) {
                            Toast.makeText(mContext, "별 5,000개 이상 환급 가능합니다..", Toast.LENGTH_SHORT).show();
                        } else {

                            String url = "https://talk-api.example/"+"api/talk/insertBank.do";

                            HashMap<String, String> userInfo = new HashMap<String, String>();
                            userInfo.put("user_id", superApp.myUserId);
                            userInfo.put("bank", user_bank_str);
                            userInfo.put("bank_num", user_bank_num_txt);
                            userInfo.put("bank_name", user_bank_name_txt);
                            userInfo.put("jumin1", user_jumin1_txt);
                            userInfo.put("jumin2", user_jumin2_txt);
                            userInfo.put("user_addr", user_bank_addr_txt);
                            userInfo.put("out_point", out_r);

                            // The code 300 given here is the value the handler's submission branch
                            // checks.
                            Nao nao = new Nao(handler, url, mContext, 300, true);
                            nao.execute(userInfo);
                        }
                    }
                }


                break;
        }
    }


    /**
     * Created with the no-argument constructor while the activity is built, so messages are
     * handled on the main thread and may touch views directly. It uses msg.what to tell the
     * balance reply (100) from the submission reply (300).
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {

            DLog.d(DEBUG_TAG, "handler : " + msg);

            if (msg.what == 100) {// 유저 별 정보 가져오기 성공.

                // Only the result code "01" changes anything. Any other code leaves user_r empty
                // and the view unchanged.
                String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");

                if ("01".equals(isSuccess)) {
                    user_r = Util.jsonParser(msg.obj.toString(), "Result", "user_r");

                    // The won amount is the star count times one. For example, 7000 stars displays
                    // as "7000개(7000원)".
                    user_w = ""+(Integer.parseInt(user_r)*1);

                    user_out_point.setText("환급가능 별 : "+user_r+"개("+user_w+"원)");

                    // Below 5,000 the slider is disabled and the notice is shown. The amount field
                    // can still be typed into, but the save checks then refuse the request.
                    if(Integer.parseInt(user_r) < 5000){
                        user_out_point_notice.setVisibility(View.VISIBLE);
                        user_out_point_notice.setText("별은 5,000개(5,000원) 부터 환급 가능합니다");
                        seekBar.setEnabled(false);
                    } else {
                        user_out_point_notice.setVisibility(View.GONE);
                        // Sets the maximum before the progress because the slider clamps progress
                        // to its current maximum. The progress change also fills the amount field
                        // with the full balance.
                        seekBar.setMax(Integer.parseInt(user_r));
                        seekBar.setProgress(Integer.parseInt(user_r));
                    }

                }

            } else if (msg.what == 300) {

                try {

                    String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");

                    if ("01".equals(isSuccess)) {
                        Intent intent = getIntent();
                        // Passes back the intent that started this activity, marked RESULT_OK, so
                        // the caller can tell the request went through.
                        setResult(RESULT_OK, intent);
                        finish();
                        Toast.makeText(mContext, "환급신청완료!!", Toast.LENGTH_SHORT).show();
                    } else if("00".equals(isSuccess)){
                        // "00" is the server's insufficient-stars code; any other code shows a
                        // generic error. The catch also covers a missing or unparseable reply.
                        Toast.makeText(mContext, "별이 부족 합니다.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, "오류", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e){
                    Toast.makeText(mContext, "등록 에러!!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Calls finish directly so the back key also gets the fade transition.
        finish();
    }

    @Override
    public void finish(){
        super.finish();
        // Applied right after super.finish so every way out of this screen, whether back key,
        // toolbar or a successful submit, fades in and out.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
