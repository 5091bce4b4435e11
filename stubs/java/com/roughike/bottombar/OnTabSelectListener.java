// Stand-in for com.roughike.bottombar.OnTabSelectListener (the BottomBar library; no registry here serves it).
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
