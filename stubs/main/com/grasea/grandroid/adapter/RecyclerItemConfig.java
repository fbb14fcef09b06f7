// Stand-in for the app framework com.grasea.grandroid, which no registry serves: written from the
// app's calls, doing the work on Android's own APIs.
package com.grasea.grandroid.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Builds the rows that the @ItemConfig on the subclass names.
 */
public abstract class RecyclerItemConfig<VH extends RecyclerView.ViewHolder> {

    @SuppressWarnings("unchecked")
    VH createViewHolder(ViewGroup parent) {
        ItemConfig config = getClass().getAnnotation(ItemConfig.class);
        View view = LayoutInflater.from(parent.getContext()).inflate(config.id(), parent, false);
        try {
            return (VH) config.viewHolder().getConstructor(View.class).newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot make " + config.viewHolder().getName(), e);
        }
    }
}
