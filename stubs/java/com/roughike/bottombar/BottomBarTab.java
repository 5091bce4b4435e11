// Stand-in for com.roughike.bottombar.BottomBarTab (the BottomBar library; no registry here serves it).
// One tab: icon and title, plus a count badge in the private TextView field "badge" (HomeActivity
// reaches it by reflection to set its text size).
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomBarTab extends FrameLayout {
    private final LinearLayout content;
    /**
     * Never null here. The BottomBar library creates its badge only when setBadgeCount gets a
     * positive count.
     */
    private final TextView badge;
    private boolean badgeShown;
    private boolean badgeHidesWhenActive = true;

    BottomBarTab(Context context, int id, CharSequence title, int icon) {
        super(context);
        setId(id);
        setClickable(true);
        float dp = getResources().getDisplayMetrics().density;
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setAlpha(0.5f);
        if (icon != 0) {
            ImageView iconView = new ImageView(context);
            iconView.setImageResource(icon);
            content.addView(iconView, new LinearLayout.LayoutParams((int) (24 * dp), (int) (24 * dp)));
        }
        TextView label = new TextView(context);
        label.setText(title);
        label.setGravity(Gravity.CENTER);
        content.addView(label);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        badge = new TextView(context);
        badge.setTextColor(Color.WHITE);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding((int) (5 * dp), 0, (int) (5 * dp), 0);
        badge.setVisibility(GONE);
        addView(badge, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setBadgeBackgroundColor(Color.RED);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        content.setAlpha(selected ? 1f : 0.5f);
        updateBadge();
    }

    public void setBadgeHidesWhenActive(boolean hides) {
        badgeHidesWhenActive = hides;
        updateBadge();
    }

    public void setBadgeBackgroundColor(int color) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(10 * getResources().getDisplayMetrics().density);
        bg.setColor(color);
        badge.setBackground(bg);
    }

    /**
     * A count of zero or less still shows its number here, while the library removes the badge
     * instead.
     */
    public void setBadgeCount(int count) {
        badge.setText(String.valueOf(count));
        badgeShown = true;
        updateBadge();
    }

    public void removeBadge() {
        badgeShown = false;
        updateBadge();
    }

    private void updateBadge() {
        badge.setVisibility(badgeShown && !(badgeHidesWhenActive && isSelected()) ? VISIBLE : GONE);
    }
}
