/*
 * Drives the Capture menu through screen, element and walk-thru captures, and drives the Captured
 * Items list. Each test checks the JSON bodies the backend received. Menu items are chosen by
 * label and views are tapped through Touch. After a capture each test waits for the Name dialog,
 * then saves. The type field of an upload tells the kinds apart: 2 screen, 0 element, 1 walk-thru,
 * 3 element recapture and 4 screen recapture.
 */
package com.cyvitia.storage.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.ConfigManager;
import abbi.io.abbisdk.ElementStore;
import abbi.io.abbisdk.PresenterContext;
import abbi.io.abbisdk.SdkLog;
import abbi.io.abbisdk.ViewUtils;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.cyvitia.storage.R;
import com.cyvitia.storage.host.SdkHostApp;
import com.cyvitia.storage.host.Touch;
import com.cyvitia.storage.host.WebPage;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Capture a screen, an element, a walk-thru; the captured items. */
public class PowerModeCaptureTest extends PowerModeTestBase {

  /**
   * Backend route the capture uploads are read from; the element recapture is read under it with
   * /captured-1 appended.
   */
  static final String CAPTURES = "private/apps/cyvitia-storage/segmentations";

  /**
   * Polls until the route has received more than index bodies, then returns the one at index;
   * index 0 waits for the first upload.
   */
  static JSONObject sent(String route, int index) throws Exception {
    until(() -> received(route).size() > index);
    return (JSONObject) received(route).get(index);
  }

  @Test
  public void captureScreenSendsTheScreen() throws Exception {
    enter();
    choose("Capture");
    choose("Capture Screen");
    until(() -> "Name".equals(title()));
    save("Home");
    JSONObject capture = sent(CAPTURES, 0);
    // The screen capture names the screen that was open, MAIN, in its view field.
    assertEquals(2, capture.getInt("type"));
    assertEquals(MAIN, capture.getString("view"));
    menu();
  }

  @Test
  public void captureElementSendsThePickedViewAndARecaptureReplacesIt() throws Exception {
    enter();
    choose("Capture");
    choose("Capture Element");
    capturing();
    View scan = main.findViewById(R.id.scanBtn);
    Touch.tap(scan);
    until(() -> "Name".equals(title()));
    PresenterContext power = ConfigManager.getInstance().getPowerMode();
    // The picked element must hold the very view instance that was tapped.
    assertSame(scan, power.getCapturedElement().getView());
    save("Scan");
    JSONObject capture = sent(CAPTURES, 0);
    assertEquals(0, capture.getInt("type"));
    // The element's data is itself a JSON string, so the id is matched as text inside it.
    assertTrue(capture.getJSONObject("element").getString("data").contains("\"id\":\"scanBtn\""));

    menu();
    choose("Captured Items");
    // The list is picked from only once ElementStore holds elements.
    until(() -> !ElementStore.getInstance().getElements().isEmpty());
    pick(next(WMPromotionsActivity.class), "Scan");
    back();
    until(() -> shows(dialog().getWindow().getDecorView(), "Re-Capture"));
    choose("Re-Capture");
    capturing();
    Touch.tap(scan);
    until(() -> "Name".equals(title()));
    dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    // The recapture is posted to the item's own sub-route, keeps the saved name Scan and carries
    // type 3.
    JSONObject recapture = sent(CAPTURES + "/captured-1", 0);
    assertEquals(3, recapture.getInt("type"));
    assertEquals("Scan", recapture.getString("name"));
  }

  @Test
  public void captureWalkThruRecordsTheTappedViewsStepByStep() throws Exception {
    // The sink keeps just the number after state= in power mode state lines, e.g. a line
    // containing state=10 adds "10", so the walk-thru's state sequence can be checked.
    List<String> states = new ArrayList<>();
    SdkLog.debugEnabled = true;
    SdkLog.logSink = (level, tag, message) -> {
      if (message.contains("Power mode: state=")) states.add(message.replaceAll(".*state=(\\d+).*", "$1"));
    };
    screen = CampaignJobsTest.home();
    main = screen.get();
    enter();
    choose("Capture");
    choose("Capture Walk-Thru");
    capturing();
    // The bottom bar's Media item: the view under the finger is its icon, the item takes the tap.
    View media = main.findViewById(R.id.navigation_media);
    Touch.tap(media);
    PresenterContext power = ConfigManager.getInstance().getPowerMode();
    // After the first tap power mode reports progress 50 and a frame; the second tap on the same
    // item is what leads on to state 10.
    until(() -> power.getProgress() == 50 && power.getFrame() != null);
    Touch.tap(media);
    until(() -> states.contains("10"));
    // States 8, 9 and 11 must also have been logged by then.
    assertTrue(states.containsAll(java.util.Arrays.asList("8", "9", "11")));
    until(() -> main.findViewById(R.id.appsList) != null);
    // A web view whose page names no element there is recorded as the view.
    WebPage page = WebPage.open(main, "about:blank");
    until(() -> page.getWidth() > 0);
    Touch.tap(page);
    until(() -> new RectF(ViewUtils.getViewFrame(page)).equals(power.getFrame()));
    Touch.tap(page);
    // A second state 10, later than the first, shows the web view step was recorded as well.
    until(() -> states.lastIndexOf("10") > states.indexOf("10"));
    find(main.getWindow().getDecorView(), "Done").performClick();
    until(() -> "Name".equals(title()));
    save("Media walk");
    JSONObject walk = sent(CAPTURES, 0);
    assertEquals(1, walk.getInt("type"));
    assertEquals("Media", walk.getJSONArray("data").getJSONObject(0).getString("artifact_label"));
    // Two steps were recorded, and the first is labelled Media.
    assertEquals(2, walk.getJSONArray("data").length());
  }

  @Test
  public void capturedItemsMarkWhatIsOnScreenPreviewAnElementAndRecaptureAScreen() throws Exception {
    enter();
    choose("Captured Items");
    until(() -> !ElementStore.getInstance().getElements().isEmpty());
    WMPromotionsActivity items = next(WMPromotionsActivity.class);
    // Entry 0 is the current-screen header. The element after it is checked and the first screen
    // highlighted, matching what is shown now.
    assertEquals("Current screen elements", ElementStore.getInstance().getElements().get(0).getName());
    assertTrue(ElementStore.getInstance().getElements().get(1).isChecked());
    assertTrue(ElementStore.getInstance().getScreens().get(0).isHighlighted());
    pick(items, "Scan button");
    back();
    until(() -> shows(dialog().getWindow().getDecorView(), "Re-Capture"));
    // Picking an element adds a tagged view to the content; Stop Element View must then leave the
    // app's own views in place.
    until(() -> ((ViewGroup) main.findViewById(android.R.id.content)).findViewWithTag("WALKME_VIEW") != null);
    choose("Stop Element View");
    menu();
    assertNotNull(main.findViewById(R.id.scanBtn));

    choose("Captured Items");
    WMPromotionsActivity again = next(WMPromotionsActivity.class);
    pick(again, "Screen: " + MAIN);
    back();
    until(() -> "Name".equals(title()));
    dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
    JSONObject screen = sent(CAPTURES, 0);
    // Recapturing a screen from the list uploads type 4 with the screen name as its data.
    assertEquals(4, screen.getInt("type"));
    assertEquals(MAIN, screen.getString("data"));
  }
}
