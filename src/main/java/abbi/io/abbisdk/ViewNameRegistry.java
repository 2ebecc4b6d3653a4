package abbi.io.abbisdk;

/**
 * The name of the view the user is on, for the parts that match campaigns against it.
 */
public class ViewNameRegistry {

    private static ViewNameRegistry instance;
    private volatile String currentView = "";

    public static synchronized ViewNameRegistry getInstance() {
        if (instance == null) {
            instance = new ViewNameRegistry();
        }
        return instance;
    }

    public void setCurrentView(String viewName) {
        currentView = viewName;
    }

    public String getCurrentView() {
        return currentView;
    }
}
