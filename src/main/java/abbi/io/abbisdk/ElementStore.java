/*
 * A process-wide store for the campaigns, goals, screens and elements that power mode loads. Every
 * method is synchronized on the store. Getters return new lists, so callers can iterate them while
 * others replace the contents. Campaigns are replaced in place by id, and elements are found by
 * id.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What power mode fetched from the console (campaigns, goals, screens and elements), for its lists
 * and for previews.
 */
public class ElementStore {

    /**
     * Created lazily by getInstance, and kept for the life of the process.
     */
    private static ElementStore instance;
    private final List<WMPromotionObject> promotions = new ArrayList<>();
    private final List<ScreenItem> goals = new ArrayList<>();
    private final List<ScreenItem> screens = new ArrayList<>();
    private final List<ElementItem> elements = new ArrayList<>();

    public static synchronized ElementStore getInstance() {
        if (instance == null) {
            instance = new ElementStore();
        }
        return instance;
    }

    /**
     * A null list forgets the campaigns.
     */
    public synchronized void setPromotions(ArrayList<WMPromotionObject> list) {
        promotions.clear();
        if (list != null) {
            promotions.addAll(list);
        }
    }

    public synchronized List<WMPromotionObject> getPromotions() {
        // A shallow copy: adding to or removing from it does not touch the store, but the campaign
        // objects themselves are shared.
        return new ArrayList<>(promotions);
    }

    /**
     * Keeps a refreshed campaign in place of the one with its id.
     */
    public synchronized void save(WMPromotionObject promotion) {
        // A linear scan by id. The first match is overwritten in its position; an unknown id is
        // appended at the end instead.
        for (int i = 0; i < promotions.size(); i++) {
            if (promotions.get(i).getPromotionId() == promotion.getPromotionId()) {
                promotions.set(i, promotion);
                return;
            }
        }
        promotions.add(promotion);
    }

    public synchronized WMPromotionObject getPromotionById(long id) {
        // The first campaign with that id, or null when none is held.
        for (WMPromotionObject promotion : promotions) {
            if (promotion.getPromotionId() == id) {
                return promotion;
            }
        }
        return null;
    }

    public synchronized void setGoals(List<ScreenItem> list) {
        // Unlike setPromotions, a null list throws at addAll, after the old goals are already
        // cleared.
        goals.clear();
        goals.addAll(list);
    }

    public synchronized List<ScreenItem> getGoals() {
        return new ArrayList<>(goals);
    }

    public synchronized void saveScreens(List<ScreenItem> list) {
        screens.clear();
        screens.addAll(list);
    }

    public synchronized List<ScreenItem> getScreens() {
        return new ArrayList<>(screens);
    }

    public synchronized void setElements(List<ElementItem> list) {
        elements.clear();
        elements.addAll(list);
    }

    public synchronized List<ElementItem> getElements() {
        return new ArrayList<>(elements);
    }

    public synchronized ElementItem getElement(String id) {
        for (ElementItem element : elements) {
            // A null id matches nothing, and an element whose id is null is never returned.
            if (id != null && id.equals(element.getId())) {
                return element;
            }
        }
        return null;
    }
}
