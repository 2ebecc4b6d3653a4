// Stand-in for the simple-stack library (com.zhuinden.simplestack), written for this project.
package com.zhuinden.simplestack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * A history of keys (plain objects; the last one is the shown screen). Every change is queued and
 * handed to the {@link StateChanger} one at a time; while no state changer is set, the changes wait.
 */
public class Backstack {
  /** The latest requested history; later changes are computed from it. */
  private List<Object> history;
  /** The history the state changer last completed (at first, the initial keys). */
  private List<Object> shown;
  private final Deque<PendingChange> pending = new ArrayDeque<>();
  private StateChanger stateChanger;
  private boolean changing;

  public Backstack(List<?> initialKeys) {
    history = checkedCopy(initialKeys);
    shown = history;
  }

  /** The current history, oldest key first (read-only). */
  @SuppressWarnings("unchecked")
  public <T> List<T> getHistory() {
    return (List<T>) Collections.unmodifiableList(new ArrayList<>(history));
  }

  /** Replaces the whole history; direction is one of the StateChange constants. */
  public void setHistory(List<?> newHistory, int direction) {
    history = checkedCopy(newHistory);
    pending.add(new PendingChange(history, direction, false));
    runNext();
  }

  /** Goes back to the key if it is already in the history, otherwise pushes it on top. */
  public void goTo(Object key) {
    if (key == null) {
      throw new IllegalArgumentException("key must not be null");
    }
    int index = history.indexOf(key);
    if (index < 0) {
      List<Object> newHistory = new ArrayList<>(history);
      newHistory.add(key);
      setHistory(newHistory, StateChange.FORWARD);
    } else if (index == history.size() - 1) {
      setHistory(history, StateChange.REPLACE);
    } else {
      setHistory(new ArrayList<>(history.subList(0, index + 1)), StateChange.BACKWARD);
    }
  }

  /** Removes the top key; false when only one key is left (nothing to go back to). */
  public boolean goBack() {
    if (history.size() <= 1) {
      return false;
    }
    setHistory(new ArrayList<>(history.subList(0, history.size() - 1)), StateChange.BACKWARD);
    return true;
  }

  /**
   * Sets the state changer. It first gets the shown history as a REPLACE change from an empty
   * previous state, then any changes that waited for a state changer, in order.
   */
  public void setStateChanger(StateChanger stateChanger) {
    this.stateChanger = stateChanger;
    if (stateChanger != null && !changing) {
      pending.addFirst(new PendingChange(shown, StateChange.REPLACE, true));
    }
    runNext();
  }

  /** Detaches the state changer without a state change; later changes wait for the next one. */
  void removeStateChanger() {
    stateChanger = null;
  }

  private void runNext() {
    if (changing || stateChanger == null || pending.isEmpty()) {
      return;
    }
    final PendingChange change = pending.poll();
    changing = true;
    List<Object> previous = change.initialize ? new ArrayList<>() : new ArrayList<>(shown);
    StateChange stateChange =
        new StateChange(previous, new ArrayList<>(change.newHistory), change.direction);
    stateChanger.handleStateChange(stateChange, new StateChanger.Callback() {
      private boolean done;

      @Override
      public void stateChangeComplete() {
        if (done) {
          throw new IllegalStateException("stateChangeComplete called twice");
        }
        done = true;
        shown = change.newHistory;
        changing = false;
        runNext();
      }
    });
  }

  private static List<Object> checkedCopy(List<?> keys) {
    if (keys == null || keys.isEmpty()) {
      throw new IllegalArgumentException("a history needs at least one key");
    }
    for (Object key : keys) {
      if (key == null) {
        throw new IllegalArgumentException("a history cannot hold null keys");
      }
    }
    return new ArrayList<>(keys);
  }

  private static final class PendingChange {
    final List<Object> newHistory;
    final int direction;
    final boolean initialize;

    PendingChange(List<Object> newHistory, int direction, boolean initialize) {
      this.newHistory = newHistory;
      this.direction = direction;
      this.initialize = initialize;
    }
  }
}
