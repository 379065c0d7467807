// Stand-in for the com.hjq.custom widget library (not served by any registry): only the members this app calls.
package com.hjq.custom.widget.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: a start text on the left, an end text with an optional end icon on the right.
 * The start text can be given in XML as android:text. Java so that `endText` and
 * `setEndText(...)` both work from Kotlin.
 */
public class SettingBar extends LinearLayout {

    private final TextView startView;
    private final TextView endView;

    public SettingBar(Context context) {
        this(context, null);
    }

    public SettingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(15);
        setPadding(padding, 0, padding, 0);
        setMinimumHeight(dp(50));

        startView = new TextView(context);
        startView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        startView.setTextColor(Color.parseColor("#333333"));
        startView.setSingleLine(true);
        addView(startView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        endView = new TextView(context);
        endView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        endView.setTextColor(Color.parseColor("#999999"));
        endView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        endView.setSingleLine(true);
        endView.setCompoundDrawablePadding(dp(5));
        LayoutParams endParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        endParams.setMarginStart(dp(10));
        addView(endView, endParams);

        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        startView.setText(array.getText(0));
        array.recycle();
    }

    public void setStartText(CharSequence text) {
        startView.setText(text);
    }

    public CharSequence getEndText() {
        return endView.getText();
    }

    public void setEndText(CharSequence text) {
        endView.setText(text);
    }

    public void setEndTextColor(int color) {
        endView.setTextColor(color);
    }

    public void setEndDrawable(Drawable drawable) {
        endView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
