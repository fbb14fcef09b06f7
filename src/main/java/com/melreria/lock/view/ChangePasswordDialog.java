/*
 * Builds and shows a two-field dialog in its constructor; the caller keeps the object and reads
 * both fields through the getters from its OK listener.
 */
package com.melreria.lock.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.melreria.lock.R;

/**
 * Asks for the lock's old and new password and shows itself at once; OK reaches the listener.
 */
public class ChangePasswordDialog {
    private final EditText etOldPassword;
    private final EditText etNewPassword;

    public ChangePasswordDialog(Context context, DialogInterface.OnClickListener listener) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_change_password, null);
        etOldPassword = view.findViewById(R.id.et_old_password);
        etNewPassword = view.findViewById(R.id.et_new_password);
        // Cancel has no listener, so it only dismisses; the getters read whatever text the fields
        // hold at the time of the call, an empty string when nothing was typed.
        new AlertDialog.Builder(context).setTitle(R.string.change_password_title).setView(view)
                .setPositiveButton(R.string.alert_btn_confirm, listener)
                .setNegativeButton(R.string.alert_btn_cancel, null).show();
    }

    public String getOldPassword() {
        return etOldPassword.getText().toString();
    }

    public String getNewPassword() {
        return etNewPassword.getText().toString();
    }
}
