// Stand-in for the simple-stack library (com.zhuinden.simplestack), written for this project.
package com.zhuinden.simplestack;

import java.util.ArrayList;
import java.util.List;

/** Builds history lists. */
public final class HistoryBuilder {
  private HistoryBuilder() {
  }

  /** A history holding the one key. */
  public static <T> List<T> single(T key) {
    if (key == null) {
      throw new IllegalArgumentException("key must not be null");
    }
    List<T> history = new ArrayList<>();
    history.add(key);
    return history;
  }
}
