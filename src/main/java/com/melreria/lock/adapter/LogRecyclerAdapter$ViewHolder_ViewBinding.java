/*
 * Binds the four TextView fields of LogRecyclerAdapter.ViewHolder to the views of a row, reached
 * when that holder calls ButterKnife.bind, and clears them again on unbind.
 */
package com.melreria.lock.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melreria.lock.R;

public class LogRecyclerAdapter$ViewHolder_ViewBinding implements Unbinder {

    private LogRecyclerAdapter.ViewHolder target;

    public LogRecyclerAdapter$ViewHolder_ViewBinding(LogRecyclerAdapter.ViewHolder target, View source) {
        this.target = target;
        // Each lookup throws when the id is missing or the view has another type, naming the field
        // in the message.
        target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
        target.tvDate = Utils.findRequiredViewAsType(source, R.id.tv_date, "field 'tvDate'", TextView.class);
        target.tvHour = Utils.findRequiredViewAsType(source, R.id.tv_hour, "field 'tvHour'", TextView.class);
        target.tvMin = Utils.findRequiredViewAsType(source, R.id.tv_min, "field 'tvMin'", TextView.class);
    }

    @Override
    public void unbind() {
        LogRecyclerAdapter.ViewHolder target = this.target;
        // unbind may run only once; a second call throws, since target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvName = null;
        target.tvDate = null;
        target.tvHour = null;
        target.tvMin = null;
    }
}
