/*
 * Checks two power mode rules on SDK objects directly, without the menus. First, an element
 * capture must survive a JSON round trip and be found again on the main activity, by id or by view
 * path. Second, step edits on a PromotionFlow must change or add steps and keep them marked until
 * cleared.
 */
package com.cyvitia.storage.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import abbi.io.abbisdk.ActionPayload;
import abbi.io.abbisdk.CaptureTarget;
import abbi.io.abbisdk.ElementBuilder;
import abbi.io.abbisdk.ElementCheck;
import abbi.io.abbisdk.PromotionFlow;
import abbi.io.abbisdk.WalkthroughElement;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.view.View;

import com.cyvitia.storage.R;
import com.cyvitia.storage.activities.main_activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules power mode's captures and edits rest on. */
public class PowerModeRulesTest extends PowerModeTestBase {

  @Test
  public void aCaptureAsSentAndServedFindsItsViewAgainByIdOrPath() throws Exception {
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    View scan = main.findViewById(R.id.scanBtn);
    ActionPayload sent = new ActionPayload();
    sent.setTarget(new ElementBuilder(scan, main, true).build());
    // Rebuilding the payload from its own JSON gives the copy the checks run on, as a served
    // capture would be.
    ActionPayload served = new ActionPayload(new JSONObject(sent.toJson()));
    // Status 0, and the same view instance, show the capture is matched on the live screen.
    assertEquals(0, new ElementCheck(main, served, false, true).getStatus());
    assertSame(scan, new ElementCheck(main, served, false, true).getView());
    JSONObject byPath = served.getTarget().toJson();
    // With the id removed the view is still found through the path; replacing the path with an
    // empty array leaves nothing to match, giving NOT_FOUND.
    byPath.remove("id");
    assertSame(scan, new ElementCheck(main, new ActionPayload(new JSONObject().put("data", byPath)), false, true).getView());
    byPath.put("path", new org.json.JSONArray());
    assertEquals(ElementCheck.NOT_FOUND, new ElementCheck(main, new ActionPayload(new JSONObject().put("data", byPath)), false, true).getStatus());
  }

  @Test
  public void anEditReplacesOrInsertsAStepAndMarksItUntilSaved() throws Exception {
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
    PromotionFlow flow = (PromotionFlow) WMPromotionObject.promotionWithData(
        new JSONObject(tour(104, "Scan tour", "scanBtn", "logoImg")));
    WalkthroughElement logo = new WalkthroughElement(main.findViewById(R.id.logoImg), main);
    // Traced: (logo, 0, 1) returns 0, keeps 2 steps and marks step 0 with 1 and the logoImg id;
    // (logo, 1, 2) returns 1 and marks step 1 with 2.
    flow.setStepIndex(0);
    assertEquals(0, flow.applyStepEdit(logo, 0, 1));
    assertEquals(2, flow.getStepCount());
    assertEquals(1, flow.getStep(0).getEditState());
    CaptureTarget edited = flow.getStep(0).getElement().getData();
    assertEquals("logoImg", edited.getId());
    assertEquals(1, flow.applyStepEdit(logo, 1, 2));
    assertEquals(2, flow.getStep(1).getEditState());
    flow.setStepIndex(2);
    // With the index at 2, (logo, 3, 3) returns 2, grows the flow to 4 steps and marks step 3 with
    // 3, while step 2 stays unmarked.
    assertEquals(2, flow.applyStepEdit(logo, 3, 3));
    assertEquals(4, flow.getStepCount());
    assertEquals(3, flow.getStep(3).getEditState());
    assertEquals(0, flow.getStep(2).getEditState());
    // The three marked steps count as edited until clearEdits resets them.
    assertEquals(3, flow.countEditedSteps());
    flow.clearEdits();
    assertEquals(0, flow.countEditedSteps());
  }
}
