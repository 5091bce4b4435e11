// Stand-in for com.gurutouchlabs.kenneth.elegantdialog.ElegantDialog (the ElegantDialog library; no
// registry here serves it). Wraps an android.app.Dialog: a two-tone card with rounded corners, a title
// icon and title on the top colour, then the custom layout and three icon+label buttons (positive,
// negative, got-it) on the bottom colour. The views exist after show().
package com.gurutouchlabs.kenneth.elegantdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Every show() call builds a new card and Dialog and replaces the saved view references, so the
 * getters give null until the first show(). Taps on a button's cell, its icon or its label all
 * reach the same listener method, and with no listener set they do nothing.
 */
public class ElegantDialog {
    private final Context context;
    private final float dp;
    private Dialog dialog;
    private int titleIconBackgroundColor = Color.WHITE;
    private int topColor = Color.parseColor("#3F51B5");
    private int bottomColor = Color.WHITE;
    private int customLayout;
    private float cornerRadius;
    private boolean canceledOnTouchOutside = true;
    private boolean titleHidden;
    private ElegantActionListeners listener;

    private ImageView titleIconView, positiveIcon, negativeIcon, gotItIcon;
    private TextView titleTextView, positiveText, negativeText, gotItText;
    private View customView;

    public ElegantDialog(Context context) {
        this.context = context;
        this.dp = context.getResources().getDisplayMetrics().density;
    }

    public ElegantDialog setTitleIconBackgroundColor(int color) { titleIconBackgroundColor = color; return this; }

    public ElegantDialog setBackgroundTopColor(int color) { topColor = color; return this; }

    public ElegantDialog setBackgroundBottomColor(int color) { bottomColor = color; return this; }

    public ElegantDialog setCustomView(int layoutRes) { customLayout = layoutRes; return this; }

    public ElegantDialog setCornerRadius(float radius) { cornerRadius = radius; return this; }

    public ElegantDialog setCanceledOnTouchOutside(boolean cancel) { canceledOnTouchOutside = cancel; return this; }

    public ElegantDialog setTitleHidden(boolean hidden) { titleHidden = hidden; return this; }

    public ElegantDialog setElegantActionClickListener(ElegantActionListeners l) { listener = l; return this; }

    public ElegantDialog show() {
        float r = cornerRadius;
        LinearLayout top = column(topColor, new float[]{r, r, r, r, 0, 0, 0, 0});
        titleIconView = new ImageView(context);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setShape(GradientDrawable.OVAL);
        iconBg.setColor(titleIconBackgroundColor);
        titleIconView.setBackground(iconBg);
        top.addView(titleIconView, new LinearLayout.LayoutParams(px(64), px(64)));
        titleTextView = new TextView(context);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setTextSize(18);
        top.addView(titleTextView);
        if (titleHidden) top.setVisibility(View.GONE);

        LinearLayout bottom = column(bottomColor, new float[]{0, 0, 0, 0, r, r, r, r});
        if (customLayout != 0) {
            customView = LayoutInflater.from(context).inflate(customLayout, bottom, false);
            bottom.addView(customView);
        }
        LinearLayout buttons = new LinearLayout(context);
        positiveIcon = new ImageView(context);
        positiveText = new TextView(context);
        negativeIcon = new ImageView(context);
        negativeText = new TextView(context);
        gotItIcon = new ImageView(context);
        gotItText = new TextView(context);
        button(buttons, positiveIcon, positiveText, "확인", v -> { if (listener != null) listener.onPositiveListener(this); });
        button(buttons, negativeIcon, negativeText, "취소", v -> { if (listener != null) listener.onNegativeListener(this); });
        button(buttons, gotItIcon, gotItText, "닫기", v -> { if (listener != null) listener.onGotItListener(this); });
        bottom.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(card);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setOnCancelListener(d -> { if (listener != null) listener.onCancelListener(d); });
        dialog.show();
        dialog.getWindow().setLayout(Math.round(context.getResources().getDisplayMetrics().widthPixels * 0.85f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    private int px(int v) {
        return Math.round(v * dp);
    }

    private LinearLayout column(int color, float[] radii) {
        LinearLayout col = new LinearLayout(context);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(px(16), px(12), px(16), px(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadii(radii);
        bg.setColor(color);
        col.setBackground(bg);
        return col;
    }

    private void button(LinearLayout row, ImageView icon, TextView label, String text, View.OnClickListener click) {
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setPadding(0, px(8), 0, px(8));
        cell.addView(icon, new LinearLayout.LayoutParams(px(32), px(32)));
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        cell.addView(label);
        cell.setOnClickListener(click);
        icon.setOnClickListener(click);
        label.setOnClickListener(click);
        row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    public ImageView getTitleIconView() { return titleIconView; }

    public TextView getTitleTextView() { return titleTextView; }

    public View getCustomView() { return customView; }

    public ImageView getPositiveButtonIconView() { return positiveIcon; }

    public TextView getPositiveButtonTextView() { return positiveText; }

    public ImageView getNegativeButtonIconView() { return negativeIcon; }

    public TextView getNegativeButtonTextView() { return negativeText; }

    public ImageView getGotItButtonIconView() { return gotItIcon; }

    public TextView getGotItButtonTextView() { return gotItText; }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}
