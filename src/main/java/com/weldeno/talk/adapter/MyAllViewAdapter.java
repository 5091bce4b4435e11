package com.weldeno.talk.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.weldeno.talk.fragment.MyProfileFragment;

public class MyAllViewAdapter extends FragmentStatePagerAdapter {
    // Count number of tabs
    int mNumOfTabs;

    public MyAllViewAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm, NumOfTabs);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

        switch (position) {
            case 0:
                MyProfileFragment tab1 = new MyProfileFragment();
                return tab1;
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
