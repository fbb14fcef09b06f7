/*
 * Binds RecordActivity's three views by id after the base class binding, casting each to its type
 * and throwing when one is missing from the layout.
 */
package com.melreria.lock.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.melreria.lock.R;

public class RecordActivity_ViewBinding extends BaseNavBarActivity_ViewBinding {
    public RecordActivity_ViewBinding(RecordActivity activity, View source) {
        super(activity, source);

        // The description string appears only in the error message when the lookup fails.
        activity.tvLockName = Utils.findRequiredViewAsType(source, R.id.tv_lock_name, "field 'tvLockName'", TextView.class);
        activity.layoutTitle = Utils.findRequiredViewAsType(source, R.id.layout_title, "field 'layoutTitle'", LinearLayout.class);
        activity.recyclerview = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerview'", RecyclerView.class);
    }
}
