/*
 * Shows a lock's access log. initViews(Lock) builds the screen, sets the lock's name and starts
 * with an empty list, and updateList then puts each new log entry at the top. newBundle stores a
 * device list under EXTRA_LIST for callers to pass in.
 */
package com.melreria.lock.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melreria.lock.R;
import com.melreria.lock.adapter.LogRecyclerAdapter;
import com.melreria.lock.model.Device;
import com.melreria.lock.model.Lock;
import com.melreria.lock.model.Log;
import com.melreria.lock.presenter.RecordPresenter;
import com.grasea.grandroid.mvp.UsingPresenter;

import java.util.ArrayList;

@UsingPresenter(RecordPresenter.class)
public class RecordActivity extends BaseNavBarActivity<RecordPresenter> {
    @BindView(R.id.tv_lock_name)
    TextView tvLockName;
    @BindView(R.id.layout_title)
    LinearLayout layoutTitle;
    @BindView(R.id.recyclerview)
    RecyclerView recyclerview;

    LogRecyclerAdapter adapter;

    public static final String EXTRA_LIST = "LIST";


    /**
     * The list is stored as a Serializable, so its Device elements must be serializable when the
     * bundle is written.
     */
    public static Bundle newBundle(ArrayList<Device> list) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_LIST, list);
        return bundle;
    }

    /**
     * This is an overload, not an override: it calls the base initViews first, then inflates and
     * binds. The bound fields and the adapter exist only after this runs, so updateList must come
     * after it.
     */
    public void initViews(Lock lock) {
        super.initViews();

        setContentView(R.layout.activity_record);
        ButterKnife.bind(this);
        getNavBar().setTitle(R.string.record);
        getNavBar().showBackButton();

        recyclerview.setHasFixedSize(true);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LogRecyclerAdapter(this, new ArrayList<>(), new LogRecyclerAdapter.SimpleItemConfig());
        recyclerview.setAdapter(adapter);
        tvLockName.setText(lock.getNickName());
    }

    /**
     * Posted to the UI thread so any thread can call it. Index 0 puts the newest entry first, and
     * notifyDataSetChanged redraws the whole list.
     */
    public void updateList(final Log log) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.getList().add(0, new LogRecyclerAdapter.ItemObject(log));
                adapter.notifyDataSetChanged();
            }
        });
    }
}
