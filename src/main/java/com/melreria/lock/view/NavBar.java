package com.melreria.lock.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melreria.lock.R;

/**
 * The bar at the top of each screen: a back control (hidden until asked for), the title, and a
 * place on the right for a screen's own control.
 */
public class NavBar extends LinearLayout {
    private final TextView backButton;
    private final TextView title;
    private final FrameLayout rightView;

    public NavBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        backButton = new TextView(context);
        backButton.setText(R.string.back);
        backButton.setVisibility(GONE);
        backButton.setOnClickListener(v -> ((Activity) getContext()).finish());
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        rightView = new FrameLayout(context);
        addView(backButton);
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(rightView);
    }

    public void setTitle(int resId) {
        title.setText(resId);
    }

    public void showBackButton() {
        backButton.setVisibility(VISIBLE);
    }

    public void setRightView(View view) {
        rightView.removeAllViews();
        rightView.addView(view);
    }
}
