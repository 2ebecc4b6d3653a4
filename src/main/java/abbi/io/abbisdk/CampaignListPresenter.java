/*
 * Builds the campaign element list for the power-mode screen and then opens that screen. The
 * constructor highlights the captured screens that match the session's current view. It then turns
 * the action payloads into element items and sorts each one into a current-screen or other-screen
 * group, checking current-screen items either by an asynchronous JS bridge lookup or by a
 * synchronous element check. The shared pendingCount tracks unsorted items, and whichever path
 * sorts the last one rebuilds the list with two header rows, stores it and starts
 * WMPromotionsActivity. Bus events from that activity then switch to a menu, element preview or
 * recapture presenter.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

public class CampaignListPresenter extends BasePresenter implements ScreenListener {

    /**
     * Number of items still waiting to be sorted. processElements sets it to the item count and
     * each finished item lowers it by one, so the item that brings it to zero triggers
     * showElements, whether that happens inside the loop or later in a JS bridge callback.
     */
    private int pendingCount;

    /**
     * Exceptions while building the items are only logged. If one is thrown before processElements
     * runs, no element list is stored and the activity is not opened.
     */
    public CampaignListPresenter(PresenterContext context, List<ActionPayload> actions, List<ScreenObject> views) {
        super(context);

        try {
            // prepare screen and element items to be shown in the screens activity
            List<ScreenItem> screens = ScreenItem.fromScreens(views);
            // Screens are highlighted and saved to ElementStore before any element is sorted, so
            // they are stored even when element processing later fails.
            highlightCurrentScreen(screens);
            List<ElementItem> list = ScreenItem.toElementItems(actions);
            processElements(list);
        } catch (Exception ex) {
            SdkLog.error(ex.getMessage());
        }
    }

    /**
     * Every path that finishes decrements pendingCount once and adds the item to exactly one list.
     * An item that fails, such as one with a non-numeric promotion id, goes to otherList.
     */
    private synchronized void processElement(final ElementItem current, final List<ElementItem> currentList,
                                             final List<ElementItem> otherList, String currentScreen,
                                             final List<ElementItem> list) {
        try {
            // Only items whose payload screen name equals the current view are checked. A null
            // screen or name throws and lands in the catch below.
            if (current.getPayload().getScreen().getName().equals(currentScreen)) {
                ElementInfo element = current.getPayload().getScreen().getElement();
                if (element != null) {
                    // The promotion id must parse as a long. The result arrives later through the
                    // callback, so this item stays pending until onFound or onNotFound runs.
                    JsBridgeManager.getInstance()
                            .findElement(Long.parseLong(current.getPayload().getId()), element,
                                    false, new JsBridgeManager.ElementCallback() {
                                        @Override
                                        public void onFound(ElementInfo element) {
                                            // Marked checked only when the element was found and
                                            // it is View.VISIBLE.
                                            if (element != null && element.getVisibleState() == View.VISIBLE) {
                                                current.setChecked(true);
                                            }

                                            pendingCount--;
                                            currentList.add(current);
                                            if (pendingCount == 0) {
                                                showElements(list, currentList, otherList);
                                            }
                                        }

                                        @Override
                                        public void onNotFound() {
                                            pendingCount--;
                                            currentList.add(current);
                                            if (pendingCount == 0) {
                                                showElements(list, currentList, otherList);
                                            }
                                        }
                                    });
                } else {
                    // Without an element description the check runs synchronously here, and the
                    // item is marked checked only when the status is ElementCheck.FOUND.
                    int state = new ElementCheck(ConfigManager.getInstance().getContext(),
                            current.getPayload(), false, true).getStatus();
                    if (state == ElementCheck.FOUND) {
                        current.setChecked(true);
                    }

                    pendingCount--;
                    currentList.add(current);
                    if (pendingCount == 0) {
                        showElements(list, currentList, otherList);
                    }
                }
            } else {
                // Items for other screens are not looked up and stay unchecked.
                pendingCount--;
                otherList.add(current);
                if (pendingCount == 0) {
                    showElements(list, currentList, otherList);
                }
            }
        } catch (Exception ex) {
            SdkLog.error(ex.getMessage());
            pendingCount--;
            otherList.add(current);
            if (pendingCount == 0) {
                showElements(list, currentList, otherList);
            }
        }
    }

    private void highlightCurrentScreen(List<ScreenItem> list) {
        if (list == null) return;

        String currentScreen = SessionTracker.getInstance().getCurrentView();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getViewName().equals(currentScreen)) {
                list.get(i).setHighlighted(true);
            }
        }
        ElementStore.getInstance().saveScreens(list);
    }

    private void showElements(List<ElementItem> list, List<ElementItem> currentList, List<ElementItem> otherList) {
        // The rebuilt list is: current header, current items, other header, other items. Both
        // headers have id "-1" and no payload, so with only a on the current screen it becomes
        // [Current header, a, Other header, b, c].
        ElementItem currentTitle = new ElementItem(null);
        list.clear();
        currentTitle.setId("-1");
        currentTitle.setName("Current screen elements");
        list.add(currentTitle);
        list.addAll(currentList);
        ElementItem otherTitle = new ElementItem(null);
        otherTitle.setId("-1");
        otherTitle.setName("Other screen elements");
        list.add(otherTitle);
        list.addAll(otherList);
        ElementStore.getInstance().setElements(list);

        openPromotionsActivity();
    }

    private void processElements(List<ElementItem> list) {
        if (list == null) return;
        try {
            String currentScreen = SessionTracker.getInstance().getCurrentView();

            final LinkedList<ElementItem> currentList = new LinkedList<>();
            final LinkedList<ElementItem> otherList = new LinkedList<>();

            // size is read once because showElements clears and refills this same list when the
            // last item finishes inside the loop. With three items all on other screens, the count
            // goes 3, 2, 1, 0 at i = 2 and the list grows to five entries, but the loop still
            // stops at i = 3 instead of walking the new entries.
            int size = list.size();
            pendingCount = list.size();

            // With no items nothing would ever lower the count to zero, so the list is built at
            // once with just the two headers and the activity still opens.
            if (pendingCount == 0) {
                showElements(list, currentList, otherList);
                return;
            }

            for (int i = 0; i < size; i++) {
                final ElementItem current = list.get(i);

                processElement(current, currentList, otherList, currentScreen, list);
            }
        } catch (Exception ex) {
            SdkLog.error(ex.getMessage());
        }
    }

    private void openPromotionsActivity() {
        Context context = ConfigManager.getInstance().getContext();

        Intent intent = new Intent(context, WMPromotionsActivity.class);
        intent.putExtra("activity_state", 5);
        context.startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (isActive()) {
            context.getEvents().register(this);
            sendEvent(BusEvent.create());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onScreenShown() {

    }

    @Override
    public void onScreenHidden() {

    }

    @Override
    public void onBusEvent(String event, Bundle data) {
        super.onBusEvent(event, data);
        try {
            // Unknown events fall through and are ignored. A null data bundle makes the element
            // and recapture cases throw, which is logged and leaves this presenter in place.
            switch (event) {
                case "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE": {
                    switchTo(new PowerModeMenu(context));
                    break;
                }
                case "walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN": {
                    String elementId = data.getString("element");
                    switchTo(new ElementPreview(context, elementId));
                    break;
                }
                case "walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN": {
                    String screenName = data.getString("screen");
                    switchTo(new ActionRequest(context, screenName, null, 4, null));
                    break;
                }
            }
        } catch (Exception ex) {
            SdkLog.error(ex.getMessage());
        }
    }
}
