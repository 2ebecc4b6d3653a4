package abbi.io.abbisdk;

import android.app.Activity;

/**
 * Works out the name of the current view: the activity's class, with the list row or tab position
 * when the app reports one. While tracking is off the name stays as it is.
 */
public class ViewTracker {

    private String viewName = "";
    private boolean trackingEnabled = true;

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public void updateFromActivity(Activity activity) {
        if (trackingEnabled && activity != null) {
            viewName = activity.getClass().getName();
        }
    }

    public void updateFromList(int index, Activity activity) {
        if (trackingEnabled && activity != null) {
            viewName = activity.getClass().getName() + "#list" + index;
        }
    }

    public void updateFromTab(int position, Activity activity) {
        if (trackingEnabled && activity != null) {
            viewName = activity.getClass().getName() + "#tab" + position;
        }
    }

    public void setTrackingEnabled(Boolean enabled) {
        trackingEnabled = enabled != null && enabled;
    }
}
