// Stand-in for the simple-stack library (com.zhuinden.simplestack), written for this project.
package com.zhuinden.simplestack;

import java.util.Collections;
import java.util.List;

/** One history change: the history before, the history after, and the direction. */
public class StateChange {
  public static final int REPLACE = 0;
  public static final int FORWARD = 1;
  public static final int BACKWARD = -1;

  private final List<Object> previousState;
  private final List<Object> newState;
  private final int direction;

  StateChange(List<Object> previousState, List<Object> newState, int direction) {
    this.previousState = Collections.unmodifiableList(previousState);
    this.newState = Collections.unmodifiableList(newState);
    this.direction = direction;
  }

  @SuppressWarnings("unchecked")
  public <T> List<T> getPreviousState() {
    return (List<T>) previousState;
  }

  @SuppressWarnings("unchecked")
  public <T> List<T> getNewState() {
    return (List<T>) newState;
  }

  /** {@link #REPLACE}, {@link #FORWARD} or {@link #BACKWARD}. */
  public int getDirection() {
    return direction;
  }

  /** The last key of the previous history, or null when it was empty. */
  @SuppressWarnings("unchecked")
  public <T> T topPreviousState() {
    return previousState.isEmpty() ? null : (T) previousState.get(previousState.size() - 1);
  }

  /** The last key of the new history. */
  @SuppressWarnings("unchecked")
  public <T> T topNewState() {
    return newState.isEmpty() ? null : (T) newState.get(newState.size() - 1);
  }
}
