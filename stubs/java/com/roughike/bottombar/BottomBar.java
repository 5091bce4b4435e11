// Stand-in for com.roughike.bottombar.BottomBar (the BottomBar library; no registry here serves it).
// A row of tabs read from the xml resource named by app:bb_tabXmlResource
// (<tabs><tab id="@+id/.." title=".." icon="@drawable/.."/></tabs>). Setting the select listener
// fires it at once with the current tab; selecting the current tab again fires the reselect listener.
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs are read once in the constructor, and the first tab is marked selected to match current
 * starting at 0. A click looks up its tab's index and goes through selectTabAtPosition. With no
 * bb_tabXmlResource attribute there are no tabs, so setting a select listener does not fire it.
 */
public class BottomBar extends LinearLayout {
    private final List<BottomBarTab> tabs = new ArrayList<>();
    private int current;
    private OnTabSelectListener selectListener;
    private OnTabReselectListener reselectListener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("bb_tabXmlResource".equals(attrs.getAttributeName(i))) readTabs(attrs.getAttributeResourceValue(i, 0));
        }
        if (!tabs.isEmpty()) tabs.get(0).setSelected(true);
    }

    private void readTabs(int xmlRes) {
        try (XmlResourceParser p = getResources().getXml(xmlRes)) {
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e != XmlPullParser.START_TAG || !"tab".equals(p.getName())) continue;
                int id = NO_ID, icon = 0;
                CharSequence title = "";
                for (int i = 0; i < p.getAttributeCount(); i++) {
                    String name = p.getAttributeName(i);
                    int ref = p.getAttributeResourceValue(i, 0);
                    if ("id".equals(name)) id = ref;
                    else if ("icon".equals(name)) icon = ref;
                    else if ("title".equals(name)) title = ref != 0 ? getResources().getText(ref) : p.getAttributeValue(i);
                }
                final BottomBarTab tab = new BottomBarTab(getContext(), id, title, icon);
                tab.setOnClickListener(v -> selectTabAtPosition(tabs.indexOf(tab)));
                tabs.add(tab);
                addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
        } catch (Exception e) {
            throw new IllegalStateException("bad bb_tabXmlResource", e);
        }
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        selectListener = listener;
        if (listener != null && !tabs.isEmpty()) listener.onTabSelected(tabs.get(current).getId());
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        reselectListener = listener;
    }

    public void selectTabAtPosition(int position) {
        if (position == current) {
            if (reselectListener != null) reselectListener.onTabReSelected(tabs.get(position).getId());
            return;
        }
        tabs.get(current).setSelected(false);
        tabs.get(position).setSelected(true);
        current = position;
        if (selectListener != null) selectListener.onTabSelected(tabs.get(position).getId());
    }

    public BottomBarTab getTabWithId(int id) {
        for (BottomBarTab tab : tabs) if (tab.getId() == id) return tab;
        return null;
    }
}
