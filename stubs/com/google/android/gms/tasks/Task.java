// Stand-in for the Google Play services tasks API (com.google.android.gms.tasks), written for
// this project.
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/** The eventual result of an asynchronous operation. */
public abstract class Task<TResult> {

  /** Calls the listener (on the main thread) once the task is complete. */
  @NonNull
  public abstract Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener);

  /** True when the task completed with a result. */
  public abstract boolean isSuccessful();

  /** The result of a successful task. */
  public abstract TResult getResult();

  /** Why the task failed, or null. */
  @Nullable
  public abstract Exception getException();
}
