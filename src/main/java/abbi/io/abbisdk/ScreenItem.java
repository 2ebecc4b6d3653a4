/*
 * Turns screens, goals and element payloads into rows for the power-mode lists, keeping the order
 * of the input list. A screen row reuses its name as the view name, while a goal row stores the
 * goal's type there.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the screens or goals list shown in power mode.
 */
public class ScreenItem {
    private final String id;
    private final String name;
    private final String viewName;
    /**
     * This is the only mutable field, and it starts false. It is changed only through
     * setHighlighted.
     */
    private boolean highlighted;

    public ScreenItem(String id, String name, String viewName) {
        this.id = id;
        this.name = name;
        this.viewName = viewName;
    }

    /**
     * The list must not be null; an empty list gives an empty result. Each row's name and viewName
     * both hold screen.getName().
     */
    public static List<ScreenItem> fromScreens(List<ScreenObject> screens) {
        List<ScreenItem> items = new ArrayList<>();
        for (ScreenObject screen : screens) {
            items.add(new ScreenItem(screen.getId(), screen.getName(), screen.getName()));
        }
        return items;
    }

    public static List<ScreenItem> fromGoals(List<GoalObject> goals) {
        List<ScreenItem> items = new ArrayList<>();
        for (GoalObject goal : goals) {
            // In a goal row, viewName holds the goal type rather than a view name.
            items.add(new ScreenItem(goal.getId(), goal.getName(), goal.getType()));
        }
        return items;
    }

    /**
     * List rows for elements, unchecked, named as the server names them.
     */
    public static List<ElementItem> toElementItems(List<ActionPayload> payloads) {
        // Unlike the other two factories, this one returns ElementItem rows, each built from its
        // payload. Its id and name are then set from that payload.
        List<ElementItem> items = new ArrayList<>();
        for (ActionPayload payload : payloads) {
            ElementItem item = new ElementItem(payload);
            item.setId(payload.getId());
            item.setName(payload.getName());
            items.add(item);
        }
        return items;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getViewName() {
        return viewName;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
