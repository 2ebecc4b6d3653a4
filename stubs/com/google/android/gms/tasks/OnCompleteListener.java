// Stand-in for the Google Play services tasks API (com.google.android.gms.tasks), written for
// this project.
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

/** Called when a {@link Task} completes, whether it succeeded or not. */
public interface OnCompleteListener<TResult> {
  void onComplete(@NonNull Task<TResult> task);
}
