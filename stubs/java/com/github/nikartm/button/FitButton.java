// Stand-in for com.github.nikartm.button.FitButton (the FitButton library; no registry here serves it).
// A clickable label; its text comes from android:text in the layout.
package com.github.nikartm.button;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class FitButton extends TextView {
    public FitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
        setGravity(Gravity.CENTER);
        if (getBackground() == null) {
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(8 * getResources().getDisplayMetrics().density);
            bg.setColor(Color.parseColor("#E0E0E0"));
            setBackground(bg);
        }
    }
}
