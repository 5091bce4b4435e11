// Stand-in for com.roughike.bottombar.OnTabReselectListener (the BottomBar library; no registry here serves it).
package com.roughike.bottombar;

public interface OnTabReselectListener {
    void onTabReSelected(int tabId);
}
