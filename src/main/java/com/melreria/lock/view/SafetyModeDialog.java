package com.melreria.lock.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.melreria.lock.R;

/**
 * Shown when the lock reports safety mode: either disconnect and leave (the warning), or mute the
 * lock's alarm (the danger is dealt with).
 */
public class SafetyModeDialog extends DialogFragment {
    public interface SafetyModeListener {
        void onWarningConfirmed();

        void onDangerConfirmed();
    }

    private SafetyModeListener listener;

    public static SafetyModeDialog newInstance(SafetyModeListener listener) {
        SafetyModeDialog dialog = new SafetyModeDialog();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.safety_mode_message)
                .setPositiveButton(R.string.safety_mode_disconnect, (dialog, which) -> listener.onWarningConfirmed())
                .setNegativeButton(R.string.safety_mode_mute, (dialog, which) -> listener.onDangerConfirmed())
                .create();
    }
}
