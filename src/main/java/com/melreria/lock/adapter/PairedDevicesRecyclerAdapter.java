/*
 * Lists paired lock devices by name, with a delete icon on each row that appears only in edit mode
 * and never on the first row. fillItem draws each row from the isEditMode flag and the row
 * position. setEditMode changes the flag and redraws every row so the icons follow it. A tap on
 * the icon passes the row's position and item to onClickDeleteDevice.
 */
package com.melreria.lock.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melreria.lock.R;
import com.melreria.lock.model.Device;
import com.grasea.grandroid.adapter.GrandroidRecyclerAdapter;
import com.grasea.grandroid.adapter.ItemConfig;
import com.grasea.grandroid.adapter.RecyclerItemConfig;

import java.util.ArrayList;

public class PairedDevicesRecyclerAdapter extends GrandroidRecyclerAdapter<PairedDevicesRecyclerAdapter.ItemObject, PairedDevicesRecyclerAdapter.ViewHolder> {

    private Context context;
    /**
     * False until setEditMode is called, so rows start without delete icons.
     */
    private boolean isEditMode;

    public PairedDevicesRecyclerAdapter(Context context, ArrayList<ItemObject> objects, RecyclerItemConfig config) {
        super(objects, config);
        this.context = context;
    }

    @Override
    public void onItemClick(ViewHolder holder, int position, ItemObject data) {

    }

    @Override
    public void fillItem(final ViewHolder holder, final int position, final ItemObject data) {
        Device device = data.device;

        holder.tvName.setText(device.getName());
        // The listener keeps the position and item passed to this bind, and each new bind of the
        // row replaces it.
        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickDeleteDevice(position, data);
            }
        });

        holder.ivDelete.setVisibility(isEditMode ? View.VISIBLE : View.GONE);

        // The first row is the main device. It is drawn red and never shows the delete icon, even
        // in edit mode. Other rows are drawn black, as a recycled holder may have shown the first.
        if (position == 0) {//Set main paired device red
            holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.red));
            holder.ivDelete.setVisibility(View.GONE);
        } else {
            holder.tvName.setTextColor(ContextCompat.getColor(context, R.color.black));
        }
    }

    public boolean isEditMode() {
        return isEditMode;
    }

    public void setEditMode(boolean editMode) {
        isEditMode = editMode;
        // Redraws all rows, since the delete icon on every visible row depends on this flag.
        notifyDataSetChanged();
    }

    /**
     * Empty here, so a tap on the delete icon has no effect unless a subclass overrides it.
     */
    public void onClickDeleteDevice(int position, ItemObject data) {

    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tv_name)
        TextView tvName;
        @BindView(R.id.iv_delete)
        ImageView ivDelete;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }


    public static class ItemObject {

        /**
         * fillItem reads its name directly, so it must not be null.
         */
        public Device device;

        public ItemObject(Device device) {
            this.device = device;
        }

    }

    @ItemConfig(id = R.layout.view_listitem_paired_device, viewHolder = ViewHolder.class)
    public static class SimpleItemConfig extends RecyclerItemConfig<ViewHolder> {
    }


}
