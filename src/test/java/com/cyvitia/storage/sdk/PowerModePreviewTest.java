/*
 * Covers power mode's Preview, Edit Walk-Thru and Simulate flows on the main activity. The bubble
 * menu gives access to refresh, stop, edit, save and discard. The tests check which step the
 * previewed tour is on, the promotion body posted when edits are saved, and the key-value entries
 * Simulate stores. They also check which campaign the relaunched app plays after a simulated
 * restart.
 */
package com.cyvitia.storage.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.ActivityState;
import abbi.io.abbisdk.ConfigManager;
import abbi.io.abbisdk.ElementStore;
import abbi.io.abbisdk.KeyValueStore;
import abbi.io.abbisdk.PromotionFlow;
import abbi.io.abbisdk.PromotionManager;
import abbi.io.abbisdk.PromotionRegistry;
import abbi.io.abbisdk.R;
import abbi.io.abbisdk.SdkStatus;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.AlertDialog;
import android.content.Intent;

import com.cyvitia.storage.activities.main_activity.MainActivity;
import com.cyvitia.storage.host.SdkHostApp;
import com.cyvitia.storage.host.Touch;
import com.cyvitia.storage.host.Waits;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Preview a campaign, edit and save a walkthrough, simulate. */
public class PowerModePreviewTest extends PowerModeTestBase {

  /**
   * Opens Preview, picks the named campaign in the list activity and backs out so the campaign
   * plays on the main screen.
   */
  void preview(String name) throws Exception {
    choose("Preview");
    pick(next(WMPromotionsActivity.class), name);
    back();
  }

  /**
   * Clicks the bubble and waits for its dialog to list the item before choosing it.
   */
  void bubble(String item) throws Exception {
    main.findViewById(R.id.abbi_power_mode_bubble).performClick();
    until(() -> shows(dialog().getWindow().getDecorView(), item));
    choose(item);
  }

  @Test
  public void previewShowsTheCampaignWithItsMenuAndTellsOfAMissingStep() throws Exception {
    walkthroughs();
    enter();
    preview("Scan tour");
    until(() -> PromotionManager.getInstance().getLastPromotion() != null);
    // Scan tour is promotion 104, and preview mode is on while it plays.
    assertEquals(104, PromotionManager.getInstance().getLastPromotion().getPromotionId());
    assertTrue(SdkStatus.getInstance().isPreviewMode());
    until(() -> main.findViewById(R.id.abbi_power_mode_steps).isShown());
    PromotionFlow tour = (PromotionFlow) PromotionManager.getInstance().getLastPromotion();
    until(() -> shows(main.getWindow().getDecorView(), "Look at logoImg"));
    // Tapping logoImg ends the first step, so the tooltip moves on to scanBtn.
    Touch.tap(main.findViewById(com.cyvitia.storage.R.id.logoImg));
    until(() -> shows(main.getWindow().getDecorView(), "Look at scanBtn"));
    // Repeats a trivially true wait fifty times, then checks that the tour has not moved past step
    // 1 by itself.
    for (int i = 0; i < 50; i++) until(() -> true);
    assertEquals(1, tour.getStepIndex());
    assertTrue(shows(main.getWindow().getDecorView(), "Look at scanBtn"));
    bubble("Refresh Campaign");
    // Refresh Campaign posts promotion 104 again.
    until(() -> backend.requests().contains("POST private/apps/cyvitia-storage/promotions/104"));
    // The refreshed campaign is shown again before the preview is stopped.
    until(() -> SdkStatus.getInstance().isPreviewMode());
    bubble("Stop Preview");
    menu();
    assertTrue(!SdkStatus.getInstance().isPreviewMode());
    preview("Lost tour");
    // Lost tour has a step the screen does not hold. Its dialog title names step 1, and the
    // message ends with the element's text.
    Waits.until(() -> "Can't Find Step - 1".equals(title()));
    assertTrue(String.valueOf(shadowOf(dialog()).getMessage()).endsWith("Text: gone"));
  }

  @Test
  public void anEditedWalkthroughIsSavedToTheConsoleOrDiscarded() throws Exception {
    walkthroughs();
    enter();
    preview("Scan tour");
    until(() -> PromotionManager.getInstance().getLastPromotion() != null);
    until(() -> shows(main.getWindow().getDecorView(), "Look at logoImg"));
    bubble("Edit Walk-Thru");
    until(() -> "Edit with Caution!".equals(title()));
    // Accepting the caution dialog opens the step editing choices.
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    until(() -> shows(dialog().getWindow().getDecorView(), "Add step after"));
    choose("Add step after");
    capturing();
    Touch.tap(main.findViewById(com.cyvitia.storage.R.id.logoImg));
    // Adding a step after the current one brings Scan tour to three steps.
    PromotionFlow flow = (PromotionFlow) ElementStore.getInstance().getPromotionById(104);
    until(() -> flow.getStepCount() == 3);
    assertEquals("Step Added", ShadowToast.getTextOfLatestToast());
    // The edited step plays again, its tooltip over the screen: a recapture takes the app's view.
    until(() -> shows(main.getWindow().getDecorView(), "Look at logoImg"));
    bubble("Recapture step");
    capturing();
    Touch.tap(main.findViewById(com.cyvitia.storage.R.id.scanBtn));
    until(() -> "Step Modified".equals(ShadowToast.getTextOfLatestToast()));
    // Clicking the steps view opens the Walk-Thru panel before the edits are saved through the
    // bubble.
    main.findViewById(R.id.abbi_power_mode_steps).performClick();
    until(() -> shows(main.getWindow().getDecorView(), "Walk-Thru:"));
    bubble("Save all edits");
    until(() -> "Save all edits".equals(title()));
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    until(() -> received("private/apps/cyvitia-storage/promotions/104").size() == 1);
    JSONObject saved = (JSONObject) received("private/apps/cyvitia-storage/promotions/104").get(0);
    // The saved body holds all three steps. In step 0, element 1 now carries scanBtn from the
    // recapture, and its data is again a JSON string.
    assertEquals(3, saved.getJSONObject("promotion").getJSONArray("steps").length());
    JSONObject recaptured = saved.getJSONObject("promotion").getJSONArray("steps").getJSONObject(0).getJSONObject("elements");
    assertEquals("scanBtn", new JSONObject(recaptured.getJSONObject("1").getString("data")).optString("id"));
    // Once saved, the flow has no edited steps and power mode holds no frame.
    until(() -> flow.countEditedSteps() == 0);
    assertNull(ConfigManager.getInstance().getPowerMode().getFrame());

    menu();
    preview("Scan tour");
    until(() -> PromotionManager.getInstance().getLastPromotion() != null);
    assertEquals(3, ((PromotionFlow) PromotionManager.getInstance().getLastPromotion()).getStepCount());
    bubble("Edit Walk-Thru");
    until(() -> shows(dialog().getWindow().getDecorView(), "Recapture step"));
    choose("Recapture step");
    capturing();
    Touch.tap(main.findViewById(com.cyvitia.storage.R.id.scanBtn));
    until(() -> "Step Modified".equals(ShadowToast.getTextOfLatestToast()));
    backend.forget();
    bubble("Discard all edits");
    until(() -> "You Have Unsaved Edits".equals(title()));
    // Choosing the negative button on the unsaved edits dialog still leads to a POST of promotion
    // 104.
    dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    until(() -> backend.requests().contains("POST private/apps/cyvitia-storage/promotions/104"));
  }

  @Test
  public void simulateKeepsTheChoicesAndTheRestartedAppPlaysThem() throws Exception {
    // The app's own static campaign shows at start; the chosen one has its meta in its file.
    app("{'_id':101,'name':'Welcome','trigger':0,'type':0,'cap':-1}");
    data("promotions/101.json", "{'style':{},'widgets':{'0':{'type':'text','text':'Hi'}}}");
    data("promotions/102.json", "{'name':'Tips','trigger':0,'type':0,'cap':-1,'style':{},'widgets':{'0':{'type':'text','text':'Tip'}}}");
    enter();
    String device = ActivityState.getInstance().getDeviceId();
    // The same selection runs twice. Ending in Cancel must drop the stored promotion list; ending
    // in Simulate as new user keeps it for the restart.
    for (String end : new String[] {"Cancel", "Simulate as new user"}) {
      choose("Simulate");
      pick(next(WMPromotionsActivity.class), "Tips");
      pick(list.get(), "Goal: cleaned");
      find(list.get().getWindow().getDecorView(), "Done").performClick();
      back();
      until(() -> shows(dialog().getWindow().getDecorView(), "Simulate as new user"));
      // Choices are stored as comma-terminated id lists: Tips gives "102," and the goal cleaned
      // gives "7,".
      assertEquals("102,", KeyValueStore.getInstance().getString("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS"));
      assertEquals("7,", KeyValueStore.getInstance().getString("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS"));
      if (end.equals("Cancel")) {
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        menu();
        assertNull(KeyValueStore.getInstance().get("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS"));
      } else {
        choose(end);
      }
    }
    // The one-element array lets the lambda pass the relaunch intent out. Exits are held while
    // polling and released in finally even if the wait fails.
    Intent[] relaunch = new Intent[1];
    SdkHostApp.holdExits(true);
    try {
      until(() -> (relaunch[0] = SdkHostApp.restartIfAsked()) != null);
    } finally {
      SdkHostApp.holdExits(false);
    }
    main = Robolectric.buildActivity(MainActivity.class, relaunch[0]).setup().get();
    // The relaunched app runs as a new user, so the device id must differ.
    assertNotEquals(device, ActivityState.getInstance().getDeviceId());
    until(() -> "Simulating".equals(title()));
    // The campaign data must hold only the chosen campaign 102, without the app's own campaign
    // 101.
    until(() -> PromotionRegistry.getInstance().getCampaignData() != null
        && PromotionRegistry.getInstance().getCampaignData().getPromotionById(102) != null
        && PromotionRegistry.getInstance().getCampaignData().getPromotionById(101) == null);
    // Sending the chosen goal in simulation toasts that it was reached.
    ABBI.sendGoal("cleaned", null);
    until(() -> "Goal reached: cleaned".equals(ShadowToast.getTextOfLatestToast()));
    // The chosen static campaign shows by itself, as its meta (cap -1) lets it.
    dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // Tips shows its text, and Welcome's Hi does not appear.
    until(() -> shows(main.getWindow().getDecorView(), "Tip"));
    assertFalse(shows(main.getWindow().getDecorView(), "Hi"));
  }
}
