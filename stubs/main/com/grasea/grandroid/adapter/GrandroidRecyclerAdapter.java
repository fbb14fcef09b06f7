// Stand-in for the app framework com.grasea.grandroid, which no registry serves: written from the
// app's calls, doing the work on Android's own APIs.
package com.grasea.grandroid.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A RecyclerView adapter over a list: each row is filled by fillItem and a tap on it reaches
 * onItemClick.
 */
public abstract class GrandroidRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private final RecyclerItemConfig<VH> config;
    private ArrayList<T> list;

    @SuppressWarnings("unchecked")
    public GrandroidRecyclerAdapter(ArrayList<T> list, RecyclerItemConfig config) {
        this.list = list;
        this.config = config;
    }

    public ArrayList<T> getList() {
        return list;
    }

    public void setList(ArrayList<T> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public abstract void fillItem(VH holder, int position, T item);

    public abstract void onItemClick(VH holder, int position, T item);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return config.createViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(final VH holder, int position) {
        final T item = list.get(position);
        holder.itemView.setOnClickListener(v -> onItemClick(holder, holder.getAdapterPosition(), item));
        fillItem(holder, position, item);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }
}
