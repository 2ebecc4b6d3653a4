package abbi.io.abbisdk;

/**
 * A screen (view) the power user captured: id, name and data (for a web page, the description of
 * its element).
 */
public class ScreenObject {
    private String id = "";
    private String name = "";
    private String data = "";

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

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * The page element of a web screen, or null for a native one.
     */
    public ElementInfo getElement() {
        if (data == null || !data.trim().startsWith("{")) {
            return null;
        }
        return new ElementInfo(data, new int[2]);
    }
}
