/*
 * Wires DeviceHomeActivity's annotated fields and click methods to views found under the given
 * root, after the parent binding's constructor has run. Each required lookup fails with an error
 * naming the field if the id is absent or the view is of another type. The lock, battery and
 * signal icons all forward to the same onClick method, and the signal row forwards to
 * onClickSignal.
 */
package com.melreria.lock.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melreria.lock.R;

public class DeviceHomeActivity_ViewBinding extends BaseNavBarActivity_ViewBinding {
  public DeviceHomeActivity_ViewBinding(final DeviceHomeActivity target, View source) {
    super(target, source);

    View view;
    // Fields without a click method are found and cast in one step.
    target.tvLockName = Utils.findRequiredViewAsType(source, R.id.tv_lock_name, "field 'tvLockName'", TextView.class);
    target.layoutTitle = Utils.findRequiredViewAsType(source, R.id.layout_title, "field 'layoutTitle'", LinearLayout.class);
    // Views that have a click method are fetched once as a plain View, so the same object can be
    // cast into the field and given a listener. The description string appears in the error if the
    // view is missing.
    view = Utils.findRequiredView(source, R.id.iv_lock_status, "field 'ivLockStatus' and method 'onClick'");
    target.ivLockStatus = Utils.castView(view, R.id.iv_lock_status, "field 'ivLockStatus'", ImageView.class);
    // ButterKnife's debouncing listener drops rapid repeat clicks, then passes the tapped view to
    // onClick, which picks the action by the view's id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      @SuppressWarnings("MissingPermission")
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.layoutLock = Utils.findRequiredViewAsType(source, R.id.layout_lock, "field 'layoutLock'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.iv_battery, "field 'ivBattery' and method 'onClick'");
    target.ivBattery = Utils.castView(view, R.id.iv_battery, "field 'ivBattery'", ImageView.class);
    // Battery taps also reach onClick, whose switch has no case for them.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      @SuppressWarnings("MissingPermission")
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.switchAutoUnlock = Utils.findRequiredViewAsType(source, R.id.switch_auto_unlock, "field 'switchAutoUnlock'", Switch.class);
    target.layoutAutoConnect = Utils.findRequiredViewAsType(source, R.id.layout_autoconnect, "field 'layoutAutoConnect'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.iv_signal_strength, "field 'ivSignalStrength' and method 'onClick'");
    target.ivSignalStrength = Utils.castView(view, R.id.iv_signal_strength, "field 'ivSignalStrength'", ImageView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      @SuppressWarnings("MissingPermission")
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    // The signal row calls the no-argument onClickSignal rather than onClick.
    view = Utils.findRequiredView(source, R.id.layout_signal, "field 'layoutSignal' and method 'onClickSignal'");
    target.layoutSignal = Utils.castView(view, R.id.layout_signal, "field 'layoutSignal'", LinearLayout.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      @SuppressWarnings("MissingPermission")
      public void doClick(View p0) {
        target.onClickSignal();
      }
    });
  }
}
