package com.weldeno.talk.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.weldeno.talk.fragment.MyProfileFragment;

/** The pages of MyAllViewActivity, as UserAllViewAdapter pages UserAllViewActivity: tab 0 is the profile form. */
public class MyAllViewAdapter extends UserAllViewAdapter {

    public MyAllViewAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm, NumOfTabs);
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? new MyProfileFragment() : null;
    }
}
