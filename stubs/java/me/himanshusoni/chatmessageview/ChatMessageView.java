// Stand-in for me.himanshusoni.chatmessageview.ChatMessageView (the ChatMessageView library; no registry
// here serves it). A container for one chat bubble: a LinearLayout with a rounded background.
package me.himanshusoni.chatmessageview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ChatMessageView extends LinearLayout {
    public ChatMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            float dp = getResources().getDisplayMetrics().density;
            GradientDrawable bubble = new GradientDrawable();
            bubble.setCornerRadius(10 * dp);
            bubble.setColor(Color.parseColor("#FFF3C4"));
            setBackground(bubble);
            setPadding((int) (10 * dp), (int) (6 * dp), (int) (10 * dp), (int) (6 * dp));
        }
    }
}
