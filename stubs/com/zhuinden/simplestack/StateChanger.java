// Stand-in for the simple-stack library (com.zhuinden.simplestack), written for this project.
package com.zhuinden.simplestack;

import android.support.annotation.NonNull;

/** Receives every history change of a {@link Backstack} and applies it to the screen. */
public interface StateChanger {
  /** Apply the change, then call {@code completionCallback.stateChangeComplete()} exactly once. */
  void handleStateChange(@NonNull StateChange stateChange, @NonNull Callback completionCallback);

  /** Tells the backstack that a state change has been applied. */
  interface Callback {
    void stateChangeComplete();
  }
}
