// Stand-in for the simple-stack library (com.zhuinden.simplestack), written for this project.
package com.zhuinden.simplestack;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Ties a {@link Backstack} to one activity: creates or restores it in onCreate, keeps it across
 * configuration changes (through the non-configuration instance), saves its keys into the
 * activity's state when they are Parcelable, and drops the state changer when the activity dies.
 */
public class BackstackDelegate {
  private static final String HISTORY_KEY = "com.zhuinden.simplestack.HISTORY";

  private Backstack backstack;
  private Activity activity;
  private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

  public BackstackDelegate() {
  }

  /**
   * Uses the retained backstack when nonConfigurationInstance is one, else the keys saved in
   * savedInstanceState, else initialKeys.
   */
  public void onCreate(Bundle savedInstanceState, Object nonConfigurationInstance, List<?> initialKeys) {
    if (nonConfigurationInstance instanceof Backstack) {
      backstack = (Backstack) nonConfigurationInstance;
      return;
    }
    List<Object> restored = null;
    if (savedInstanceState != null) {
      savedInstanceState.setClassLoader(BackstackDelegate.class.getClassLoader());
      ArrayList<Parcelable> saved = savedInstanceState.getParcelableArrayList(HISTORY_KEY);
      if (saved != null && !saved.isEmpty()) {
        restored = new ArrayList<Object>(saved);
      }
    }
    backstack = new Backstack(restored != null ? restored : initialKeys);
  }

  /** Follows the activity's lifecycle: saves the history with its state, detaches on destroy. */
  public void registerForLifecycleCallbacks(Activity activity) {
    this.activity = activity;
    lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
      @Override
      public void onActivitySaveInstanceState(Activity a, Bundle outState) {
        if (a == BackstackDelegate.this.activity) {
          saveHistory(outState);
        }
      }

      @Override
      public void onActivityDestroyed(Activity a) {
        if (a == BackstackDelegate.this.activity) {
          if (backstack != null) {
            backstack.removeStateChanger();
          }
          a.getApplication().unregisterActivityLifecycleCallbacks(this);
          BackstackDelegate.this.activity = null;
        }
      }

      @Override
      public void onActivityCreated(Activity a, Bundle savedInstanceState) {
      }

      @Override
      public void onActivityStarted(Activity a) {
      }

      @Override
      public void onActivityResumed(Activity a) {
      }

      @Override
      public void onActivityPaused(Activity a) {
      }

      @Override
      public void onActivityStopped(Activity a) {
      }
    };
    activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
  }

  public void setStateChanger(StateChanger stateChanger) {
    getBackstack().setStateChanger(stateChanger);
  }

  /** Return this from the activity's onRetainCustomNonConfigurationInstance. */
  public Object onRetainCustomNonConfigurationInstance() {
    return backstack;
  }

  /** Goes back one key; false when there is nothing to go back to. */
  public boolean onBackPressed() {
    return getBackstack().goBack();
  }

  public Backstack getBackstack() {
    if (backstack == null) {
      throw new IllegalStateException("call onCreate first");
    }
    return backstack;
  }

  private void saveHistory(Bundle outState) {
    if (backstack == null) {
      return;
    }
    ArrayList<Parcelable> keys = new ArrayList<>();
    for (Object key : backstack.getHistory()) {
      if (!(key instanceof Parcelable)) {
        return;
      }
      keys.add((Parcelable) key);
    }
    outState.putParcelableArrayList(HISTORY_KEY, keys);
  }
}
