package abbi.io.abbisdk;

/**
 * One hop of the view or action path: a hashed label and the time spent (or when it happened).
 */
public class PathEntry {
    private final String label;
    private int duration;

    public PathEntry(String label, int duration) {
        this.label = label;
        this.duration = duration;
    }

    public String getLabel() {
        return label;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
