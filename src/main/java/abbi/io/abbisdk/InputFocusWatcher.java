/*
 * Lets each input-step listener learn whether focus moved onto a text editor in one activity, by
 * hooking a per-listener Watch onto that activity's decor-view tree observer. A listener has at
 * most one hook: adding it again first removes the old one, and reset() removes them all. The
 * activity is held weakly, so a watch never keeps it alive.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Watches the focus of input fields in an activity for the listeners of input steps, and hides
 * the keyboard.
 */
public class InputFocusWatcher {

    /**
     * Keyed by listener so removal can find the exact Watch object that was registered; every
     * access is synchronized.
     */
    private static final Map<FocusListener, Watch> watches = new HashMap<>();

    public interface FocusListener {
        void onFocusChange(boolean hasFocus);
    }

    private static class Watch implements ViewTreeObserver.OnGlobalFocusChangeListener {
        final WeakReference<Activity> activity;
        final FocusListener listener;

        Watch(WeakReference<Activity> activity, FocusListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            // Reports false both when focus leaves all views and when it lands on a non-editing
            // view.
            listener.onFocusChange(newFocus != null && newFocus.onCheckIsTextEditor());
        }

        ViewTreeObserver observer() {
            Activity a = activity.get();
            // Null once the activity is collected, so removal then just drops the map entry.
            return a == null ? null : a.getWindow().getDecorView().getViewTreeObserver();
        }
    }

    public static synchronized void addFocusListener(WeakReference<Activity> activity, FocusListener listener) {
        // Unhooks any earlier watch of this listener before adding the new one.
        removeFocusListener(listener);
        Watch watch = new Watch(activity, listener);
        ViewTreeObserver observer = watch.observer();
        // A dead or missing observer means nothing is hooked and nothing is stored.
        if (observer != null && observer.isAlive()) {
            observer.addOnGlobalFocusChangeListener(watch);
            watches.put(listener, watch);
        }
    }

    public static synchronized void removeFocusListener(FocusListener listener) {
        Watch watch = watches.remove(listener);
        if (watch != null) {
            ViewTreeObserver observer = watch.observer();
            if (observer != null && observer.isAlive()) {
                observer.removeOnGlobalFocusChangeListener(watch);
            }
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Stops watching for every listener (a new campaign takes over).
     */
    public static synchronized void reset() {
        // Iterates over a copy because removeFocusListener changes the map while looping.
        for (FocusListener listener : new ArrayList<>(watches.keySet())) {
            removeFocusListener(listener);
        }
    }
}
