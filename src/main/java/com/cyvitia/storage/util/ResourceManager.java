/*
 * Keeps at most one progress dialog for the attached activity. Showing a new one dismisses the
 * current one first. release() dismisses it and drops the activity only once that activity is
 * finishing.
 */
package com.cyvitia.storage.util;

import android.app.Activity;
import android.app.Dialog;

import com.cyvitia.storage.dialogs.CleanProgressDialog;
import com.cyvitia.storage.dialogs.ScanProgressDialog;

/**
 * Holds the loading dialog shown on the main activity; release() dismisses it and lets a finishing
 * activity go.
 */
public class ResourceManager {

    private Activity activity;
    private Dialog dialog;

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void showScanProgress() {
        // No new scan dialog is created while one is already showing, so repeated calls never
        // stack dialogs.
        if (activity != null && !(dialog instanceof ScanProgressDialog && dialog.isShowing())) {
            show(new ScanProgressDialog(activity));
        }
    }

    public void showCleanProgress() {
        if (activity != null && !(dialog instanceof CleanProgressDialog && dialog.isShowing())) {
            show(new CleanProgressDialog(activity));
        }
    }

    private void show(Dialog next) {
        dismiss();
        // A finishing activity gets no new dialog. Because dismiss() has already run, the field
        // stays null.
        if (!activity.isFinishing()) {
            dialog = next;
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public void release() {
        dismiss();
        // An activity that is still live stays attached, so the dialogs can be shown on it again
        // later.
        if (activity != null && activity.isFinishing()) {
            activity = null;
        }
    }
}
