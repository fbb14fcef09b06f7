// Stand-in for the app framework com.grasea.grandroid, which no registry serves: written from the
// app's calls, doing the work on Android's own APIs.
package com.grasea.grandroid.adapter;

import android.support.v7.widget.RecyclerView;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a RecyclerItemConfig: the row layout and the ViewHolder class built on each inflated row.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ItemConfig {
    int id();

    Class<? extends RecyclerView.ViewHolder> viewHolder();
}
