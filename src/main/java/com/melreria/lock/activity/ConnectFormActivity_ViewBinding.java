/*
 * Binds the form's views into ConnectFormActivity fields and wires two click handlers: the check
 * row calls onClickNote and the Connect button calls onClick. Any missing id makes binding fail.
 */
package com.melreria.lock.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melreria.lock.R;

public class ConnectFormActivity_ViewBinding extends BaseNavBarActivity_ViewBinding {
    public ConnectFormActivity_ViewBinding(final ConnectFormActivity target, View source) {
        // The base binding fills navBar first.
        super(target, source);
        target.tvLockName = Utils.findRequiredViewAsType(source, R.id.tv_lock_name, "field 'tvLockName'", TextView.class);
        target.layoutTitle = Utils.findRequiredViewAsType(source, R.id.layout_title, "field 'layoutTitle'", LinearLayout.class);
        target.etDeviceName = Utils.findRequiredViewAsType(source, R.id.et_device_name, "field 'etDeviceName'", EditText.class);
        target.etPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'etPassword'", EditText.class);
        target.etNickName = Utils.findRequiredViewAsType(source, R.id.et_nick_name, "field 'etNickName'", EditText.class);
        target.layoutForm = Utils.findRequiredViewAsType(source, R.id.layout_form, "field 'layoutForm'", LinearLayout.class);
        target.ivCheck = Utils.findRequiredViewAsType(source, R.id.iv_check, "field 'ivCheck'", ImageView.class);
        // One lookup serves both the layoutCheck field and its click handler.
        View view = Utils.findRequiredView(source, R.id.layout_check, "field 'layoutCheck' and method 'onClickNote'");
        target.layoutCheck = Utils.castView(view, R.id.layout_check, "field 'layoutCheck'", LinearLayout.class);
        // Butter Knife's debouncing listener drops a repeat click that arrives before the previous
        // one has been handled, so one quick double tap flips the tick only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View clicked) {
                target.onClickNote();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_connect, "field 'btnConnect' and method 'onClick'");
        target.btnConnect = Utils.castView(view, R.id.btn_connect, "field 'btnConnect'", Button.class);
        // The same debouncing guards Connect, so a double tap does not run onClick twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            public void doClick(View clicked) {
                target.onClick();
            }
        });
        target.registerNotice = Utils.findRequiredViewAsType(source, R.id.registerNotice, "field 'registerNotice'", TextView.class);
    }
}
