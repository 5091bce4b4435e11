/*
 * Settings screen that shows the app version, keeps a location flag in the default preference file
 * under "myGpsYn" as "Y" or "N", and opens agreement screens and a profile screen from buttons.
 * onCreateView inflates the layout, registers with the event bus, wires the click handlers and
 * sets the checkbox from the stored flag; onDestroyView unregisters. Checking the box stores "Y"
 * at once when fine location is already granted, or else asks for location permissions, and
 * onRequestPermissionsResult then stores the outcome and updates the checkbox to match. Activity
 * results reach onActivityResult either directly or through ActivityResultEvent received from the
 * event bus.
 */
package com.weldeno.talk.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.nikartm.button.FitButton;
import com.weldeno.talk.R;
import com.weldeno.talk.SuperApplication;
import com.weldeno.talk.util.ActivityResultEvent;
import com.weldeno.talk.util.DLog;
import com.weldeno.talk.util.EventBus;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.view.MyAllViewActivity;
import com.weldeno.talk.view.Yk;
import com.preference.PowerPreference;
import com.preference.Preference;
import com.squareup.otto.Subscribe;

public class ConfigFragment extends Fragment implements View.OnClickListener {

    private Context mContext;

    private static final String DEBUG_TAG = "##ConfigFragment";
    private SuperApplication superApp = null;

    private FitButton config_yak1_btn;
    private FitButton config_yak2_btn;
    private FitButton config_yak3_btn;
    private CheckBox config_gps;

    private FitButton set_profile_btn = null;

    /**
     * Default preference file, assigned in onCreateView, so the checkbox listener and the
     * permission callback both depend on onCreateView having run first.
     */
    private Preference defult;

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * with any other code are ignored there.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 1000;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.config, container, false);
        mContext = getActivity();
        // The cast requires the application class to be SuperApplication, otherwise it throws
        // ClassCastException.
        superApp = (SuperApplication) getActivity().getApplication();

        // 이벤트 리스너 등록.
        EventBus.getInstance().register(this);


        config_gps =(CheckBox)view.findViewById(R.id.config_gps);
        config_yak1_btn =(FitButton)view.findViewById(R.id.config_yak1_btn);
        config_yak1_btn.setOnClickListener(this);
        config_yak2_btn =(FitButton)view.findViewById(R.id.config_yak2_btn);
        config_yak2_btn.setOnClickListener(this);
        config_yak3_btn =(FitButton)view.findViewById(R.id.config_yak3_btn);
        config_yak3_btn.setOnClickListener(this);
        set_profile_btn =(FitButton)view.findViewById(R.id.set_profile_btn);
        set_profile_btn.setOnClickListener(this);

        defult = PowerPreference.getDefaultFile();

        // A missing key falls back to "N", so a first launch shows the box unchecked; any stored
        // value other than exactly "Y" also leaves it unchecked.
        String gpsYn = this.defult.getString("myGpsYn","N");

        if("Y".equals(gpsYn)) {
            config_gps.setChecked(true);
        }else {
            config_gps.setChecked(false);
        }
        TextView config_version =(TextView)view.findViewById(R.id.config_version);
        // If the package lookup throws NameNotFoundException, the version label is left empty.
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            String versionName = pInfo.versionName;
            config_version.setText("앱 버전: "+versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            config_version.setText("");
        }

        // 위치정보
        config_gps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox ck = (CheckBox) view;

                // A CheckBox toggles itself before its click listener runs, so isChecked here is
                // already the new state the user chose.
                if(ck.isChecked()) {

                    int permissionResult = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
                    // Only fine location is checked; if it is missing the box stays ticked but
                    // nothing is stored until the permission callback decides the value.
                    if(permissionResult != PackageManager.PERMISSION_GRANTED) {
                        String[] permissions = new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        };
                        // The fragment's requestPermissions sends the answer to this fragment's
                        // onRequestPermissionsResult with the same request code.
                        requestPermissions(permissions, REQUEST_LOCATION_PERMISSION);
                    }else {
                        defult.putString("myGpsYn", "Y");
                    }
                }else {
                    // Unchecking only stores "N"; the permission already granted is left as it is.
                    defult.putString("myGpsYn", "N");
                }
            }
        });

        return view;
    }

    @Override
    public void onClick(View view) {
        Intent it;
        // Each agreement button opens Yk with a "mode" extra: "yk1", "yk2", and for the third
        // button "yk4".
        switch (view.getId()){
            case R.id.config_yak1_btn:
                DLog.d(DEBUG_TAG, "@@@@@@config_yak1_btn click");
                it = new Intent(mContext, Yk.class);
                it.putExtra("mode", "yk1");
                startActivity(it);
                break;
            case R.id.config_yak2_btn:
                DLog.d(DEBUG_TAG, "@@@@@@config_yak2_btn click");
                it = new Intent(mContext, Yk.class);
                it.putExtra("mode", "yk2");
                startActivity(it);
                break;
            case R.id.config_yak3_btn:
                DLog.d(DEBUG_TAG, "@@@@@@config_yak3_btn click");
                it = new Intent(mContext, Yk.class);
                it.putExtra("mode", "yk4");
                startActivity(it);
                break;
            case R.id.set_profile_btn:
                DLog.d(DEBUG_TAG, "@@@@@@config_user_image_btn click");
                it = new Intent(mContext, MyAllViewActivity.class);
                ((Activity)mContext).startActivityForResult(it, 1);
                break;

        }
    }


    @Override
    public void onDestroyView() {
        DLog.d(DEBUG_TAG, "####onDestroyView");
        // Pairs with the register call in onCreateView, so the bus stops delivering events once
        // this fragment's views are gone.
        EventBus.getInstance().unregister(this);
        super.onDestroyView();
    }

    /**
     * Otto 이벤트를 처리
     */
    @Subscribe
    public void onActivityResultEvent(ActivityResultEvent event) {
        // Passes the event's fields into onActivityResult, so results that arrive through the bus
        // and results delivered directly go through the same method.
        onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is logged; no request code triggers any further action.
        Log.d(DEBUG_TAG, "#### onActivityResult requestCode : " + requestCode);



    }

    // 권한 설정 팝업 후 실행
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == REQUEST_LOCATION_PERMISSION) {
            // An empty grantResults array, which occurs when the request is interrupted, counts as
            // a denial; only the first entry, fine location, decides the outcome.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                defult.putString("myGpsYn", "Y");
                config_gps.setChecked(true);
                Toast.makeText(mContext, "위치 권한이 허용되었습니다." , Toast.LENGTH_SHORT).show();
            }else {
                defult.putString("myGpsYn", "N");
                config_gps.setChecked(false);
                Toast.makeText(mContext, "위치 권한이 거부되었습니다." , Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Messages 100 and 200 both read isSuccess under Result from the text of msg.obj.
     */
    private Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg){
            DLog.d(DEBUG_TAG, "handler : " + msg);
            if(msg.what == 100) {
                String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                boolean result = false;
                if("01".equals(isSuccess)) {
                    result = true;
                }
            } else if(msg.what == 200) {
                String isSuccess = Util.jsonParser(msg.obj.toString(), "Result", "isSuccess");
                boolean result = false;
                if("01".equals(isSuccess)) {
                    result = true;
                }
            }
        }
    };
}
