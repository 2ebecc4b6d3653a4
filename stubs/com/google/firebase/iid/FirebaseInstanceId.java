// Stand-in for the push-token service (the Firebase instance id API, com.google.firebase.iid),
// written for this project. No server is contacted: the token is a random UUID made once per
// app run, and listeners are called on the main looper.
package com.google.firebase.iid;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
  private static FirebaseInstanceId instance;

  private final String token = UUID.randomUUID().toString();

  private FirebaseInstanceId() {
  }

  public static synchronized FirebaseInstanceId getInstance() {
    if (instance == null) {
      instance = new FirebaseInstanceId();
    }
    return instance;
  }

  /** A task that completes successfully with this run's token. */
  @NonNull
  public Task<InstanceIdResult> getInstanceId() {
    return new CompletedTask<InstanceIdResult>(() -> token);
  }

  /** A task that is already complete with a result; listeners are posted to the main looper. */
  private static final class CompletedTask<T> extends Task<T> {
    private final T result;

    CompletedTask(T result) {
      this.result = result;
    }

    @NonNull
    @Override
    public Task<T> addOnCompleteListener(@NonNull final OnCompleteListener<T> listener) {
      new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
      return this;
    }

    @Override
    public boolean isSuccessful() {
      return true;
    }

    @Override
    public T getResult() {
      return result;
    }

    @Override
    public Exception getException() {
      return null;
    }
  }
}
