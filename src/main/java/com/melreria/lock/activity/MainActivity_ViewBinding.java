/*
 * Wires MainActivity's views after the base class binding has bound its own. Each field is looked
 * up by id in source and cast to its type, and the lookup throws when the view is missing. The
 * scan button also gets a click listener that calls onClickScan, which is how the performClick
 * calls in MainActivity reach a scan.
 */
package com.melreria.lock.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melreria.lock.R;

public class MainActivity_ViewBinding extends BaseNavBarActivity_ViewBinding {
    public MainActivity_ViewBinding(MainActivity target, View source) {
        super(target, source);

        target.tvStatus = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'tvStatus'", TextView.class);
        target.layoutTitle = Utils.findRequiredViewAsType(source, R.id.layout_title, "field 'layoutTitle'", LinearLayout.class);
        target.tvNearby = Utils.findRequiredViewAsType(source, R.id.tv_nearby, "field 'tvNearby'", TextView.class);
        target.progressbar = Utils.findRequiredViewAsType(source, R.id.progressbar, "field 'progressbar'", ProgressBar.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerView'", RecyclerView.class);
        target.introView = Utils.findRequiredViewAsType(source, R.id.introView, "field 'introView'", RelativeLayout.class);
        View view;
        // One lookup serves both the field and the listener, and the description names both for
        // the error message.
        view = Utils.findRequiredView(source, R.id.scan_btn, "field 'btnScan' and method 'onClickScan'");
        target.btnScan = Utils.castView(view, R.id.scan_btn, "field 'btnScan'", Button.class);
        // The debouncing base class ignores clicks that come too close together before calling
        // doClick, so a quick double tap starts one scan.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onClickScan();
            }
        });
    }
}
