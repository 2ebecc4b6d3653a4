/*
 * Remembers which call-to-action keys have fired, keeping one set for the current session and one
 * for earlier sessions, both persisted in KeyValueStore under CTA_MANAGER. markTriggered adds to
 * the current set and writes it back. rollSession moves the current entries into the previous set,
 * and clearPreviousSession rolls and then empties the previous set. The two lookup methods need
 * keys in the same "promotionId,key" form that markTriggered builds.
 */
package abbi.io.abbisdk;

import java.util.HashSet;
import java.util.Set;

/*
  a singleton class, keeps the triggered cta keys ("promotionId,ctaKey" and "promotionId,ANY")
  of the current session and of previous sessions, backed by the key value store
*/

public class CtaTracker {

    private static String managerKey = "CTA_MANAGER";
    private static String currentSessionKey = "CTA_TRIGGERED_CURRENT_SESSION";
    private static String previousSessionKey = "CTA_TRIGGERED_PREVIOUS_SESSION";
    private Set<String> previousTriggered;
    private Set<String> currentTriggered;
    private static CtaTracker  instance;
    private CtaTracker (){
        try {
            // loads previous triggered data from store
            Object stored = KeyValueStore.getInstance().get(managerKey,previousSessionKey);
            // A stored value is reused only when it is a HashSet, so anything else starts an empty
            // set; if the store throws, the exception is logged and the fields remain null.
            previousTriggered = (stored != null && stored instanceof HashSet ) ? (HashSet) stored : new HashSet<String>();
            // loads current triggered data from store
            stored = KeyValueStore.getInstance().get(managerKey,currentSessionKey);
            currentTriggered = (stored != null && stored instanceof HashSet ) ? (HashSet) stored : new HashSet<String>();

        } catch (Exception exception) {
            SdkLog.error(exception.getMessage());
        }
    }

    public static CtaTracker getInstance (){
        if (instance == null) {
            instance = new CtaTracker();
        }
        return instance;
    }

    public void markTriggered (final long promotionId, final String ctaKey) {
        try {
            final String uniqueCtaKey = String.format("%d,%s", promotionId, ctaKey);
            final String promotionKey = String.format("%d,%s" , promotionId , "ANY" );
            currentTriggered.add(uniqueCtaKey);
            currentTriggered.add(promotionKey);
            KeyValueStore.getInstance().put(managerKey, currentSessionKey,currentTriggered);

        } catch (Exception exception) {
            SdkLog.error(exception.getMessage());
        }
    }

    public boolean isTriggeredThisSession(final String  uniqueCtaKey) {
        if (currentTriggered != null && currentTriggered.contains(uniqueCtaKey))
            return true;
        else
            return false;
    }

    // moves the current triggers to the previous ones
    public void rollSession() {
        if (currentTriggered != null) {
            previousTriggered.addAll(currentTriggered);
            currentTriggered.clear();
        }
        // Both sets are written back even when currentTriggered is null, so the store matches
        // memory after every roll.
        KeyValueStore.getInstance().put(managerKey, currentSessionKey,currentTriggered);
        KeyValueStore.getInstance().put(managerKey,previousSessionKey,previousTriggered);
    }

    public boolean wasTriggeredPreviousSession(final String  uniqueCtaKey) {
        if (previousTriggered != null && previousTriggered.contains(uniqueCtaKey))
            return true;
        else
            return false;
    }

    public void clearPreviousSession() {
        // Rolling first moves the current entries out, so after clearing both sets are empty and
        // persisted.
        rollSession();
        if (previousTriggered != null)
            previousTriggered.clear();
        KeyValueStore.getInstance().put(managerKey,previousSessionKey,previousTriggered);
    }

}
