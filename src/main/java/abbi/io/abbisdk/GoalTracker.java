package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends goals as goal events and keeps the goals reached in this run (the goal store), which every
 * stats event reports.
 */
public class GoalTracker {

    private static GoalTracker instance;
    private final List<String> goals = new ArrayList<>();

    public static synchronized GoalTracker getInstance() {
        if (instance == null) {
            instance = new GoalTracker();
        }
        return instance;
    }

    /**
     * @param type where the goal came from ("API" for the app's own calls)
     */
    public void trackGoal(String name, Map attributes, String type) {
        if (name == null || name.isEmpty()) {
            SdkLog.error("Goal without a name is ignored");
            return;
        }
        SessionTracker.getInstance().sendGoal(name, new JSONObject(attributes), type);
    }

    public List<String> getGoals() {
        return goals;
    }

    public void reset() {
        goals.clear();
    }
}
