package abbi.io.abbisdk;

/**
 * A row of the captured-items list: an element (its payload), or a header when the payload is
 * null.
 */
public class ElementItem {
    private final ActionPayload payload;
    private String id;
    private String name;
    private boolean checked;

    public ElementItem(ActionPayload payload) {
        this.payload = payload;
    }

    public ActionPayload getPayload() {
        return payload;
    }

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

    /**
     * Checked elements are on the current screen and visible.
     */
    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
