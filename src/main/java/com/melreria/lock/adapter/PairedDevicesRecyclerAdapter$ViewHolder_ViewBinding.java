/*
 * Binds the tvName and ivDelete fields of PairedDevicesRecyclerAdapter.ViewHolder to a row's views
 * when that holder calls ButterKnife.bind, and nulls them again on unbind.
 */
package com.melreria.lock.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melreria.lock.R;

public class PairedDevicesRecyclerAdapter$ViewHolder_ViewBinding implements Unbinder {

    private PairedDevicesRecyclerAdapter.ViewHolder target;

    public PairedDevicesRecyclerAdapter$ViewHolder_ViewBinding(PairedDevicesRecyclerAdapter.ViewHolder target, View source) {
        this.target = target;
        // A missing or wrongly typed view makes the lookup throw, naming the field in the message.
        target.tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
        target.ivDelete = Utils.findRequiredViewAsType(source, R.id.iv_delete, "field 'ivDelete'", ImageView.class);
    }

    @Override
    public void unbind() {
        PairedDevicesRecyclerAdapter.ViewHolder target = this.target;
        // A second unbind throws because the target was already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvName = null;
        target.ivDelete = null;
    }
}
