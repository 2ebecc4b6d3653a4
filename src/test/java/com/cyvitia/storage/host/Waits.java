/*
 * Runs Robolectric's main looper 50 ms of its clock per round, checking the condition after each
 * round so main-thread work posted meanwhile has run.
 */
package com.cyvitia.storage.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Lets the main looper and the app's background threads run until a condition holds. */
public final class Waits {
  private Waits() {
  }

  public static void until(BooleanSupplier condition) {
    // Twenty seconds of wall-clock time. The 10 ms real sleep between rounds gives background
    // threads time to work, and an interrupt fails the test.
    long end = System.currentTimeMillis() + 20000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
