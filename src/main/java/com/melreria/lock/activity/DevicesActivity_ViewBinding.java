/*
 * Binds DevicesActivity's list, power radio buttons, setup button and change-password row to views
 * under the given root. It also wires two click handlers: the setup button calls onClickSetup and
 * the change-password row calls onClickChangePW. A lookup fails with an error naming the field
 * when an id is missing or the view has the wrong type.
 */
package com.melreria.lock.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melreria.lock.R;

public class DevicesActivity_ViewBinding extends BaseNavBarActivity_ViewBinding {
  public DevicesActivity_ViewBinding(final DevicesActivity target, View source) {
    super(target, source);

    View view;
    target.layoutTitle = Utils.findRequiredViewAsType(source, R.id.layout_title, "field 'layoutTitle'", LinearLayout.class);
    target.recyclerview = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'recyclerview'", RecyclerView.class);
    target.rbH = Utils.findRequiredViewAsType(source, R.id.rb_h, "field 'rbH'", RadioButton.class);
    target.rbM = Utils.findRequiredViewAsType(source, R.id.rb_m, "field 'rbM'", RadioButton.class);
    target.rbL = Utils.findRequiredViewAsType(source, R.id.rb_l, "field 'rbL'", RadioButton.class);
    // The button is fetched as a plain View so one object is both cast into btnSetup and given the
    // listener.
    view = Utils.findRequiredView(source, R.id.btn_setup, "field 'btnSetup' and method 'onClickSetup'");
    target.btnSetup = Utils.castView(view, R.id.btn_setup, "field 'btnSetup'", Button.class);
    // Debounced, so rapid repeat taps are dropped before onClickSetup reads the checked power
    // level.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSetup();
      }
    });
    target.rbGroup = Utils.findRequiredViewAsType(source, R.id.rb_group, "field 'rbGroup'", RadioGroup.class);
    // The whole row is the click target for onClickChangePW.
    view = Utils.findRequiredView(source, R.id.layout_change_pw, "field 'layoutChangePW' and method 'onClickChangePW'");
    target.layoutChangePW = Utils.castView(view, R.id.layout_change_pw, "field 'layoutChangePW'", LinearLayout.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickChangePW();
      }
    });
  }
}
