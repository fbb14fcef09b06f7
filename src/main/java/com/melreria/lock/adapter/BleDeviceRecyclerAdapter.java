/*
 * Fills each row of a Bluetooth device list with three things: a signal icon, a name and, for some
 * rows, a long-press hook. The signal icon comes from the scan service's RSSI map, looked up by
 * the device address. The name's style shows whether a stored replacement name is used, and the
 * long-press hook is set only when that name contains the paired text. The base adapter passes
 * each ItemObject and its ViewHolder to fillItem, and the context kept here supplies strings and
 * colours.
 */
package com.melreria.lock.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melreria.lock.R;
import com.melreria.lock.ble.BlueToothDeviceScanService;
import com.melreria.lock.model.SignalStrength;
import com.grasea.grandroid.adapter.GrandroidRecyclerAdapter;
import com.grasea.grandroid.adapter.ItemConfig;
import com.grasea.grandroid.adapter.RecyclerItemConfig;
import com.grasea.grandroid.ble.controller.BleDevice;

import java.util.ArrayList;

public class BleDeviceRecyclerAdapter extends GrandroidRecyclerAdapter<BleDeviceRecyclerAdapter.ItemObject, BleDeviceRecyclerAdapter.ViewHolder> {

    Context context;

    public BleDeviceRecyclerAdapter(Context context, ArrayList<ItemObject> objects, RecyclerItemConfig config) {
        super(objects, config);
        this.context = context;
    }


    /**
     * Empty, so tapping a row does nothing in this adapter.
     */
    @Override
    public void onItemClick(ViewHolder holder, int position, ItemObject data) {

    }

    @Override
    public void fillItem(final ViewHolder holder, int position, final ItemObject data) {
        BleDevice device = data.device;

        // A row counts as paired only when its replacement name holds the localized paired text;
        // with no replacement name, the else branch runs.
        if (!TextUtils.isEmpty(data.replaceName) && data.replaceName.contains(context.getString(R.string.paired))) {
            if (!data.isAdmin) {
                holder.rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        onLongClickLock(data);
                        return false;
                    }
                });
            } else {
                holder.rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        onLongClickLock(data);
                        return false;
                    }
                });
            }

        } else {
            // Holders are recycled, so the listener must be cleared here, or a row that once
            // showed a paired device would keep reacting to long presses.
            holder.rootLayout.setOnLongClickListener(null);
        }

        if (device != null) {
            // The signal value is read from the map the scan service keeps, keyed by this device's
            // address.
            int rssi = BlueToothDeviceScanService.getRssiMap().get(device.getAddress());

            // Only two icons are used: at or above the H threshold the strong icon, anything
            // weaker the low one.
            if (rssi >= SignalStrength.H.getStrength()) {
                holder.ivSignalStrength.setImageResource(R.drawable.wifi4);
            } else {
                holder.ivSignalStrength.setImageResource(R.drawable.wifi2);
            }

            // A device with no replacement name shows its own name in plain black; otherwise the
            // replacement name is shown in bold red.
            if (TextUtils.isEmpty(data.replaceName)) {
                setStrongStyle(holder.tvName, device);
            } else {
                setWeakStyle(holder.tvName, data);
            }
        } else {
            // With no device object, the row falls back to the low signal icon and the replacement
            // name.
            holder.ivSignalStrength.setImageResource(R.drawable.wifi2);
            setWeakStyle(holder.tvName, data);
        }
    }

    /**
     * Empty here, so a long press on a paired row has no effect unless a subclass overrides it.
     */
    public void onLongClickLock(ItemObject data) {

    }

    /**
     * Both style setters set text, typeface and colour every time, because a recycled holder may
     * still carry the other style.
     */
    private void setStrongStyle(TextView tv, BleDevice device) {
        tv.setTextColor(ContextCompat.getColor(context, R.color.black));
        tv.setTypeface(null, Typeface.NORMAL);
        tv.setText(device.getName());
    }

    private void setWeakStyle(TextView tv, ItemObject data) {
        tv.setText(data.replaceName);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(ContextCompat.getColor(context, R.color.red));

    }

    /**
     * Finds its views once when created, so fillItem only assigns to them; rootLayout receives the
     * long-press listener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        Button btnLock;
        Button btnUnLock;
        ImageView ivSignalStrength;
        LinearLayout rootLayout;

        public ViewHolder(View view) {
            super(view);

            tvName = view.findViewById(R.id.tv_name);
            btnLock = view.findViewById(R.id.btn_lock);
            btnUnLock = view.findViewById(R.id.btn_unlock);
            ivSignalStrength = view.findViewById(R.id.iv_signal_strength);
            rootLayout = view.findViewById(R.id.root_layout);
        }
    }


    /**
     * The one-argument constructor leaves replaceName and address null and isAdmin false, which
     * fillItem draws as an unpaired row under the device's own name.
     */
    public static class ItemObject {

        public BleDevice device;
        public String replaceName;
        public String address;
        public boolean isAdmin;

        public ItemObject(BleDevice device) {
            this.device = device;
        }

        public ItemObject(BleDevice device, String replaceName, String address, boolean isAdmin) {
            this.device = device;
            this.replaceName = replaceName;
            this.address = address;
            this.isAdmin = isAdmin;
        }
    }

    /**
     * The annotation names the row layout and the holder class used by this adapter.
     */
    @ItemConfig(id = R.layout.view_listitem_ble_device, viewHolder = ViewHolder.class)
    public static class SimpleItemConfig extends RecyclerItemConfig<ViewHolder> {
    }


}
