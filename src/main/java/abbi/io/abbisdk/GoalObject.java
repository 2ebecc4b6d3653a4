/*
 * A plain holder for a console goal's id, name, type and enabled flag, filled through setters.
 * Nothing checks the values; the fields stay null or false until they are set.
 */
package abbi.io.abbisdk;

/**
 * A goal defined for the app in the console.
 */
public class GoalObject {
    private String id;
    private String name;
    private String type;
    private boolean enabled;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
