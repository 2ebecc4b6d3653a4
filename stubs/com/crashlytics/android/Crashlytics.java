// Stand-in for a crash-reporting service (the Crashlytics API, com.crashlytics.android), written
// for this project. Nothing is sent anywhere: reports go to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
  private static final String TAG = "Crashlytics";

  private Crashlytics() {
  }

  /** Records a caught (non-fatal) exception. */
  public static void logException(Throwable throwable) {
    Log.e(TAG, "non-fatal exception", throwable);
  }

  /** Records a log line with a priority (android.util.Log level) and tag. */
  public static void log(int priority, String tag, String msg) {
    Log.println(priority, tag != null ? tag : TAG, msg != null ? msg : "");
  }
}
