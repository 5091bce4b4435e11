/*
 * Supplies ViewPager pages for a tab count fixed at construction.
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the page on screen.
 */
package com.weldeno.talk.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.weldeno.talk.fragment.UserPhotoFragment;

public class UserAllViewAdapter extends FragmentStatePagerAdapter {
    // Count number of tabs
    int mNumOfTabs;

    public UserAllViewAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

        // Position 0 yields a new UserPhotoFragment; every other position returns null.
        switch (position) {
            case 0:
                return new UserPhotoFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
