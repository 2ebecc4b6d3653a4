/*
 * Shows and dismisses dialogs only while their activity is alive, meaning non-null, not finishing
 * and not destroyed. By default the work runs through runOnUiThread and the optional callback
 * fires after show or dismiss. With onUiThread false, the dialog is shown or dismissed on the
 * calling thread and the callback is not invoked. Every failure is reported through CrashReporter
 * and Logger with the caller's tag and then swallowed.
 */
package com.cyvitia.storage.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

public class DialogUtils {
    public interface ShowCallback {
        void onShown();
    }

    public interface DismissCallback {
        void onDismissed();
    }

    /**
     * Activity.isDestroyed exists from API level 17.
     */
    public static boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static void showDialog(final Activity activity, final Dialog dialog, final String tag, final ShowCallback callback) {
        showDialog(activity, dialog, tag, true, callback);
    }

    public static void showDialog(final Activity activity, final Dialog dialog, final String tag, boolean onUiThread, final ShowCallback callback) {
        if (isActivityAlive(activity)) {
            // A dialog that is already showing is skipped, and its callback is not invoked.
            if (dialog != null && !dialog.isShowing()) {
                try {
                    if (onUiThread) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Checked again because runOnUiThread may post the runnable,
                                    // and the activity can start finishing before it runs.
                                    if (DialogUtils.isActivityAlive(activity)) {
                                        dialog.show();
                                        if (callback != null) {
                                            // Reached only after show() returned without throwing.
                                            callback.onShown();
                                        }
                                    }
                                } catch (Exception e) {
                                    CrashReporter.logException(e, "showDialog: " + tag);
                                    // A null exception message becomes an empty string, so the log
                                    // reads ": , tag" rather than "null".
                                    Logger.debug("dialogs", "showDialog: " + (e.getMessage() != null ? e.getMessage() : "") + " , " + tag);
                                }
                            }
                        });
                    } else {
                        // This path calls no callback.
                        dialog.show();
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e, "showDialog: " + tag);
                    Logger.debug("dialogs", "showDialog: " + (e.getMessage() != null ? e.getMessage() : "") + " , " + tag);
                }
            }
        }
    }

    public static void dismissDialog(final Activity activity, final DialogInterface dialog, final String tag, final DismissCallback callback) {
        dismissDialog(activity, dialog, tag, true, callback);
    }

    public static void dismissDialog(final Activity activity, final DialogInterface dialog, final String tag, boolean onUiThread, final DismissCallback callback) {
        if (isActivityAlive(activity)) {
            // Unlike showDialog, isShowing is not checked here, so dismiss runs and the callback
            // fires even for a hidden dialog.
            if (dialog != null) {
                try {
                    if (onUiThread) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    dialog.dismiss();
                                    if (callback != null) {
                                        callback.onDismissed();
                                    }
                                } catch (Exception e) {
                                    CrashReporter.logException(e, "dismissDialog: " + tag);
                                    Logger.debug("dialogs", "dismissDialog: " + (e.getMessage() != null ? e.getMessage() : "") + " , " + tag);
                                }
                            }
                        });
                    } else {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e, "dismissDialog: " + tag);
                    Logger.debug("dialogs", "dismissDialog: " + (e.getMessage() != null ? e.getMessage() : "") + " , " + tag);
                }
            }
        }
    }
}
