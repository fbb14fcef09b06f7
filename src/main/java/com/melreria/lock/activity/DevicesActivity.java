/*
 * Lists the devices paired with the current lock in a RecyclerView and works through a
 * DevicesPresenter. From here the user can delete a device, set the transmit power and, for locks
 * of type 1, change the password. The list starts empty and addDevice appends to it, while the
 * presenter's outcomes come back through onDeleteResult, onPowerSetResult and showChangePwResult.
 * A delete needs confirmation in an alert first, and the nav bar's edit view toggles the adapter's
 * edit mode. Tapping the first row opens the record screen with every listed device.
 */
package com.melreria.lock.activity;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melreria.lock.Logger;
import com.melreria.lock.R;
import com.melreria.lock.adapter.PairedDevicesRecyclerAdapter;
import com.melreria.lock.model.Device;
import com.melreria.lock.presenter.DevicesPresenter;
import com.grasea.grandroid.mvp.UsingPresenter;

import java.util.ArrayList;

@UsingPresenter(DevicesPresenter.class)
public class DevicesActivity extends BaseNavBarActivity<DevicesPresenter> {
    @BindView(R.id.layout_title)
    LinearLayout layoutTitle;
    @BindView(R.id.recyclerview)
    RecyclerView recyclerview;
    @BindView(R.id.rb_h)
    RadioButton rbH;
    @BindView(R.id.rb_m)
    RadioButton rbM;
    @BindView(R.id.rb_l)
    RadioButton rbL;
    @BindView(R.id.btn_setup)
    Button btnSetup;
    @BindView(R.id.rb_group)
    RadioGroup rbGroup;
    @BindView(R.id.layout_change_pw)
    LinearLayout layoutChangePW;
    PairedDevicesRecyclerAdapter adapter;

    @Override
    public void initViews() {
        super.initViews();
        setContentView(R.layout.activity_devices);
        ButterKnife.bind(this);
        // Inflated without a parent and placed in the nav bar; each tap flips the adapter's edit
        // mode.
        View editView = LayoutInflater.from(this).inflate(R.layout.view_edit, null);
        editView.setOnClickListener(v -> {
            adapter.setEditMode(!adapter.isEditMode());
        });
        getNavBar().setRightView(editView);
        getNavBar().setTitle(R.string.devices_nav_title);
        getNavBar().showBackButton();
        adapter = new PairedDevicesRecyclerAdapter(this, new ArrayList<>(), new PairedDevicesRecyclerAdapter.SimpleItemConfig()) {
            @Override
            public void onClickDeleteDevice(int position, PairedDevicesRecyclerAdapter.ItemObject item) {
                // The device name goes into the confirmation text. Only the positive button
                // deletes, passing the row position captured now, and the other button just closes
                // the alert.
                alert("", String.format(getString(R.string.devices_alert_delete), item.device.getName()),
                        (dialog, which) -> {
                            getPresenter().deleteUser(item.device, position);
                        }, (dialog, which) -> {
                            dialog.dismiss();
                        }
                );
            }

            @Override
            public void onItemClick(ViewHolder holder, int position, ItemObject item) {
                super.onItemClick(holder, position, item);
                // Only row 0 has an action here: it opens RecordActivity with the devices of every
                // row, in list order, copied into a new list.
                if (position == 0) {
                    //記錄
                    ArrayList<Device> list = new ArrayList<>();
                    for (ItemObject deviceData : getList()) {
                        list.add(deviceData.device);
                    }
                    changeToActivity(RecordActivity.class, RecordActivity.newBundle(list));
                }
            }
        };
        recyclerview.setHasFixedSize(true);
        recyclerview.setLayoutManager(new LinearLayoutManager(this));
        recyclerview.setAdapter(adapter);
        // The change-password row is shown only for locks of type 1, matching the home screen's
        // auto-connect row.
        layoutChangePW.setVisibility(getPresenter().getCurrentLock().getLockType() == 1 ? View.VISIBLE : View.GONE);

    }

    @OnClick
    public void onClickChangePW() {
        getPresenter().showPasswordDialog();
    }

    @OnClick
    public void onClickSetup() {
        // The power level sent is the checked button's child index in the group, so it depends on
        // child order; if the second child is checked, index is 1. With nothing checked, the id is
        // -1, findViewById returns null and indexOfChild gives -1, which is passed on to
        // setTxPower.
        int id = rbGroup.getCheckedRadioButtonId();
        //通过RadioButton的ID1获取RadioButton的实例
        View radioButton = rbGroup.findViewById(id);
        //获取radioButton在radioGroup里的index
        int index = rbGroup.indexOfChild(radioButton);
        getPresenter().setTxPower(index);


    }

    /**
     * position must still point at the same row. On success that row is removed and only that
     * removal is animated.
     */
    public void onDeleteResult(boolean isSuccess, int position) {
        if (isSuccess) {
            adapter.getList().remove(position);
            adapter.notifyItemRemoved(position);
        } else {
            alert(getString(R.string.devices_alert_delete_fail));
        }

    }

    public void onPowerSetResult(boolean isSuccess) {
        // The result is logged at error level even on success, then shown in an alert.
        Logger.logError("is success set power?" + isSuccess);
        alert(getString(isSuccess ? R.string.success : R.string.power_set_fail));
    }

    /**
     * Codes 84 and 86 share one failure message. Any other code, such as 99, shows the error label
     * followed by 99.
     */
    public void showChangePwResult(int errorCode) {
        final String message;
        // result codes reported by the lock
        switch (errorCode) {
            case 14:
                message = getString(R.string.pw_change_ok);
                break;
            case 90:
                message = getString(R.string.pw_change_not_admin);
                break;
            case 84:
                message = getString(R.string.pw_change_failed);
                break;
            case 80:
                message = getString(R.string.old_pw_wrong);
                break;
            case 86:
                message = getString(R.string.pw_change_failed);
                break;
            default:
                // Unknown codes are shown as a number after the error label.
                message = getString(R.string.error_code) + errorCode;
        }
        // The alert is posted to the UI thread so the result can be reported from another thread.
        runOnUiThread(() -> {
            alert(message, (dialog, which) -> {
                dialog.dismiss();
            });
        });
    }

    /**
     * Appends a row for the named device and slot, then redraws the whole list.
     */
    public void addDevice(String deviceName, int slot) {
        adapter.getList().add(new PairedDevicesRecyclerAdapter.ItemObject(new Device(deviceName, slot)));
        adapter.notifyDataSetChanged();
    }
}
