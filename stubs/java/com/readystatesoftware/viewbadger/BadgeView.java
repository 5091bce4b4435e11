// Stand-in for com.readystatesoftware.viewbadger.BadgeView (the android-viewbadger library; no registry
// here serves it). A small count label laid over a target view: the target is moved, in its parent, into
// a FrameLayout that holds the target and this badge. Hidden until show().
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The constructor moves the target into the new FrameLayout at once, so the target needs a parent.
 * Each position or margin change reapplies the badge's gravity and margins through place().
 */
public class BadgeView extends TextView {
    public static final int POSITION_TOP_RIGHT = 2;

    private final GradientDrawable background = new GradientDrawable();
    private int position = POSITION_TOP_RIGHT;
    private int marginH, marginV;

    public BadgeView(Context context, View target) {
        super(context);
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        parent.removeViewAt(index);
        FrameLayout box = new FrameLayout(context);
        parent.addView(box, index, lp);
        box.addView(target, new FrameLayout.LayoutParams(lp.width == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : lp.width,
                lp.height == 0 ? ViewGroup.LayoutParams.MATCH_PARENT : lp.height));
        box.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setPadding(dp(5), 0, dp(5), 0);
        background.setCornerRadius(dp(8));
        setBadgeBackgroundColor(Color.RED);
        setVisibility(GONE);
        place();
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private void place() {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) getLayoutParams();
        // Any position but top-right lands top-left in this stub, while the library also places
        // badges at the bottom corners and the centre.
        p.gravity = Gravity.TOP | (position == POSITION_TOP_RIGHT ? Gravity.RIGHT : Gravity.LEFT);
        p.setMargins(marginH, marginV, marginH, marginV);
        setLayoutParams(p);
    }

    public void setBadgePosition(int position) {
        this.position = position;
        place();
    }

    /** Margins in dp from the target's edges. */
    public void setBadgeMargin(int horizontal, int vertical) {
        marginH = dp(horizontal);
        marginV = dp(vertical);
        place();
    }

    public void setBadgeBackgroundColor(int color) {
        background.setColor(color);
        setBackground(background);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
