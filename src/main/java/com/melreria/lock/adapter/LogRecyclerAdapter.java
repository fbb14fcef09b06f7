/*
 * Shows a list of log entries, one row per ItemObject wrapping a Log. The base adapter passes each
 * item to fillItem, which copies who, date, hour and minute into the row's text views. The holder
 * gets those views through ButterKnife, and SimpleItemConfig ties the row layout to it.
 */
package com.melreria.lock.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melreria.lock.R;
import com.melreria.lock.model.Log;
import com.grasea.grandroid.adapter.GrandroidRecyclerAdapter;
import com.grasea.grandroid.adapter.ItemConfig;
import com.grasea.grandroid.adapter.RecyclerItemConfig;

import java.util.ArrayList;

public class LogRecyclerAdapter extends GrandroidRecyclerAdapter<LogRecyclerAdapter.ItemObject, LogRecyclerAdapter.ViewHolder> {

    Context context;

    public LogRecyclerAdapter(Context context, ArrayList<ItemObject> objects, RecyclerItemConfig config) {
        super(objects, config);
        this.context = context;
    }


    /**
     * Empty, so tapping a log row does nothing.
     */
    @Override
    public void onItemClick(ViewHolder holder, int position, ItemObject data) {

    }

    @Override
    public void fillItem(final ViewHolder holder, int position, final ItemObject data) {
        // Each item must wrap a non-null Log, since its fields are read without a check.
        Log log = data.log;
        holder.tvName.setText(log.getWho());
        holder.tvDate.setText(log.getDate());
        // The colon is appended to the hour so the hour and minute views read as one time; hour 9
        // and minute 05 show as "9:" and "05".
        holder.tvHour.setText(log.getHour() + ":");
        holder.tvMin.setText(log.getMinute());

    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tv_name)
        TextView tvName;
        @BindView(R.id.tv_date)
        TextView tvDate;
        @BindView(R.id.tv_hour)
        TextView tvHour;
        @BindView(R.id.tv_min)
        TextView tvMin;


        public ViewHolder(View view) {
            super(view);
            // Fills the @BindView fields; this must happen before fillItem touches them.
            ButterKnife.bind(this, view);
        }
    }


    public static class ItemObject {

        public Log log;

        public ItemObject(Log log) {
            this.log = log;
        }

    }

    @ItemConfig(id = R.layout.view_listitem_log, viewHolder = ViewHolder.class)
    public static class SimpleItemConfig extends RecyclerItemConfig<ViewHolder> {
    }


}
