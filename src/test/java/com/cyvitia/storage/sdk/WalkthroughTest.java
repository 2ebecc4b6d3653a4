/*
 * Checks walkthroughs end to end, along with the SDK parts they use. Most tests copy the sample
 * walkthrough data into the backend's directory, release the backend, and open the Home screen
 * once the expected number of campaigns is loaded. They then trigger a campaign by key and follow
 * its tooltips, fragments and stats events step by step. Other tests drive a WalkthroughController
 * directly with a recording proxy listener and idle the main looper in fixed spans to count step
 * tries. The last test checks element lookup on native views and, through the JS bridge, on a
 * loaded web page.
 */
package com.cyvitia.storage.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.ActionPayload;
import abbi.io.abbisdk.CaptureTarget;
import abbi.io.abbisdk.ElementCheck;
import abbi.io.abbisdk.ElementInfo;
import abbi.io.abbisdk.EventBus;
import abbi.io.abbisdk.JsBridgeManager;
import abbi.io.abbisdk.PromotionFlow;
import abbi.io.abbisdk.PromotionManager;
import abbi.io.abbisdk.PromotionMask;
import abbi.io.abbisdk.PromotionRegistry;
import abbi.io.abbisdk.SpotlightView;
import abbi.io.abbisdk.Tooltip;
import abbi.io.abbisdk.WalkthroughController;
import abbi.io.abbisdk.WalkthroughNativeFragment;
import abbi.io.abbisdk.WalkthroughWebFragment;
import abbi.io.abbisdk.bl.promotions.ABPromotionLoader;
import abbi.io.abbisdk.info.WMCampaignInfo;
import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Fragment;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyvitia.storage.R;
import com.cyvitia.storage.activities.main_activity.MainActivity;
import com.cyvitia.storage.host.Phone;
import com.cyvitia.storage.host.Touch;
import com.cyvitia.storage.host.WebPage;
import com.cyvitia.storage.util.prefs.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * Walkthroughs of the stand-in's walkthrough sample, started with ABBI.trigger, over
 * the Home screen's own views and over a web page the stand-in serves.
 */
public class WalkthroughTest extends SdkTestBase {

  /**
   * Set by openHome; tooltip() and fragment() search this activity and its decor view, so openHome
   * must run before them.
   */
  MainActivity activity;
  View decor;

  /** The stand-in's walkthrough sample as the data. */
  static void sample() throws Exception {
    Path sample = new File("stubs/backend/walkthroughs").toPath();
    // Files.walk lists a directory before what it holds, so each folder exists before its files
    // are copied. The root itself resolves to the data directory, which already exists.
    try (Stream<Path> files = Files.walk(sample)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        Path copy = data.toPath().resolve(sample.relativize(file).toString());
        // Files.copy without options fails on an existing file, so this relies on the data
        // directory being emptied after each test.
        if (Files.isDirectory(file)) Files.createDirectories(copy); else Files.copy(file, copy);
      }
    }
  }

  /** The campaigns loaded, and the Home screen open. */
  void openHome(int campaigns) throws Exception {
    Phone.addPrimaryVolume();
    Prefs.putBoolean("firstTimeScan", false);
    backend.release();
    // Waits for the exact number of campaigns by key, so that a later trigger finds its key
    // loaded.
    until(() -> PromotionRegistry.getInstance().getCampaignData() != null
        && PromotionRegistry.getInstance().getCampaignData().getPromotionsByKey().size() == campaigns);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    decor = activity.getWindow().getDecorView();
  }

  Fragment fragment() {
    // Null when no promotion or walkthrough fragment is attached under the loader's tag.
    return activity.getFragmentManager().findFragmentByTag(ABPromotionLoader.WALKME_FRAGMENT_PROMOTION_OR_WALKTHROUGH);
  }

  /** The tooltip shown (faded in) with that text, or null. */
  Tooltip.TooltipView tooltip(String text) {
    Tooltip.TooltipView tooltip = CampaignJobsTest.first(decor, Tooltip.TooltipView.class);
    // Alpha 1 means the fade-in has ended. Child 1 holds the text, while child 0 is the arrow that
    // the web test measures.
    return tooltip != null && tooltip.getAlpha() == 1f && text.contentEquals(((TextView) tooltip.getChildAt(1)).getText())
        ? tooltip : null;
  }

  /** The stats events of that type, in order. */
  static List<JSONObject> events(String type) {
    List<JSONObject> events = new ArrayList<>();
    for (Object sent : received("events")) {
      // A send may be a single event object or a batch array; both are read as arrays.
      JSONArray batch = sent instanceof JSONArray ? (JSONArray) sent : new JSONArray().put(sent);
      for (int i = 0; i < batch.length(); i++) {
        if (type.equals(batch.optJSONObject(i).optString("type"))) events.add(batch.optJSONObject(i));
      }
    }
    return events;
  }

  /** The step index of each stats event of that type, in order. */
  static List<Integer> steps(String type) {
    List<Integer> steps = new ArrayList<>();
    // optInt gives 0 for an event without step_idx.
    for (JSONObject event : events(type)) steps.add(event.optInt("step_idx"));
    return steps;
  }

  @Test
  public void aNativeWalkthroughShowsEachHomeViewAdvancesOnItsTapAndEndsWithItsPostActions() throws Exception {
    List<WMCampaignInfo> dismissed = new ArrayList<>();
    // Collects the campaign info handed to this listener.
    ABBI.setCampaignInfoListener(dismissed::add);
    sample();
    openHome(3);
    ABBI.trigger("tour");

    // Step 0 is shown over a Home view while the web-walkthrough fragment is attached.
    until(() -> tooltip("Free memory here") != null);
    assertTrue(fragment() instanceof WalkthroughWebFragment);
    Touch.tap(activity.findViewById(R.id.btnMemory));

    // Step 1 uses the native fragment, whose view has a PromotionMask background.
    until(() -> fragment() instanceof WalkthroughNativeFragment && fragment().getView().getBackground() instanceof PromotionMask);
    Touch.tap(activity.findViewById(R.id.pieChart));

    // Step 2 spotlights its view alongside its tooltip.
    until(() -> CampaignJobsTest.first(decor, SpotlightView.class) != null && tooltip("Clean the junk from here") != null);
    Touch.tap(activity.findViewById(R.id.btnStorage));

    until(() -> event("promo_clk") != null && !dismissed.isEmpty());
    assertEquals("abbi://ok", event("promo_clk").getString("clk_type"));
    assertEquals("201", dismissed.get(0).getPromotionId());
    assertEquals(201, event("promo_imp").getInt("promotion_id"));
    until(() -> steps("step_clk").size() == 3);
    assertEquals("[0, 1, 2]", steps("step_imp").toString());
    assertEquals("[0, 1, 2]", steps("step_clk").toString());
    // Ends with both the spotlight and the fragment gone.
    until(() -> CampaignJobsTest.first(decor, SpotlightView.class) == null && fragment() == null);
  }

  @Test
  public void aStepWhoseViewNeverAppearsEndsTheWalkthroughWithDismiss602AfterFortyTries() throws Exception {
    sample();
    openHome(3);
    ABBI.trigger("lost");
    until(() -> PromotionManager.getInstance().getLastPromotion() != null);
    // At 19.8 s the walkthrough is still looking for its step; by 20.3 s it has ended, matching
    // forty tries half a second apart.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(19800));
    assertNotNull(PromotionManager.getInstance().getLastPromotion());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertNull(PromotionManager.getInstance().getLastPromotion());
    until(() -> event("promo_clk") != null);
    // Extra idle rounds give any second dismiss click time to arrive before exactly one is
    // counted.
    for (int i = 0; i < 20; i++) until(() -> true);
    assertEquals(1, events("promo_clk").size());
    assertEquals("DISMISS_602", event("promo_clk").getString("clk_type"));
    assertEquals(202, event("promo_clk").getInt("promotion_id"));
    // The step was never shown, so no step impression was sent.
    assertTrue(steps("step_imp").isEmpty());
  }

  @Test
  public void aWebWalkthroughFindsEachStepInThePageThroughTheBridgeAndShowsItThere() throws Exception {
    WebPage page = tipsStarted();
    float dp = activity.getResources().getDisplayMetrics().density;
    View arrow = tooltip("Start here").getChildAt(0);
    // The arrow is centred 96 dp across, where the tap below lands, within one pixel.
    assertEquals(96 * dp, arrow.getX() + arrow.getWidth() / 2f, 1f);
    assertTrue(fragment() instanceof WalkthroughWebFragment);
    // Taps in page coordinates, with dp scaled to pixels, to answer step 0.
    Touch.tap(page, 96 * dp, 144 * dp);

    until(() -> tooltip("More tips") != null);
    Touch.tap(page, 96 * dp, 256 * dp);

    until(() -> event("promo_clk") != null);
    assertEquals("abbi://ok", event("promo_clk").getString("clk_type"));
    until(() -> steps("step_clk").size() == 2);
    // Both steps were shown and clicked, in order.
    assertEquals("[0, 1]", steps("step_imp").toString());
  }

  @Test
  public void thePageNamesItsViewsAndOneNamedAfterADetachIsStillATransition() throws Exception {
    WebPage page = tipsStarted();
    // The page reports its views by posting messages through the bridge, and each named view
    // becomes a view transition.
    page.post(new JSONObject().put("type", "view").put("value", "Tips"));
    until(() -> events("view_transition").stream().anyMatch(e -> "Tips".equals(e.optString("to_view"))));
    page.post(new JSONObject().put("type", "detached"));
    page.post(new JSONObject().put("type", "view").put("value", "More tips"));
    until(() -> events("view_transition").stream().anyMatch(e -> "More tips".equals(e.optString("to_view"))));
    // A view named after a detach message still counts as a transition from the last named view,
    // Tips.
    assertEquals("Tips", events("view_transition").get(events("view_transition").size() - 1).getString("from_view"));
  }

  @Test
  public void aNewWebViewTakesTheBridgeOverAloneAlsoWhileTheLastOneIsTornDown() throws Exception {
    sample();
    openHome(3);
    // Two web views load the same page; the bridge is handed first to one, then to the other.
    WebPage first = WebPage.open(activity, "http://" + backend.address() + "/pages/tips.html");
    WebPage second = WebPage.open(activity, "http://" + backend.address() + "/pages/tips.html");
    until(() -> first.isLoaded() && second.isLoaded());
    JsBridgeManager bridge = JsBridgeManager.getInstance();
    bridge.setWebView(first);
    shadowOf(Looper.getMainLooper()).idle();
    bridge.setWebView(second);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
    // In 10 s of idling the second page gets exactly 11 isBridgeLoaded calls, and any extra calls
    // would fail this exact count.
    assertEquals(11, second.calls("isBridgeLoaded"));
    // Hidden, the second one's bridge is torn down; the first is set while the page still answers.
    second.setVisibility(View.GONE);
    while (second.calls("killBridge") == 0) shadowOf(Looper.getMainLooper()).runOneTask();
    bridge.setWebView(first);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    // The first page's timers are enabled exactly once after it takes the bridge back.
    assertEquals(1, first.calls("enableTimers"));
  }

  /** The sample's web walkthrough "tips" started over its page, its first step shown. */
  WebPage tipsStarted() throws Exception {
    sample();
    openHome(3);
    WebPage page = WebPage.open(activity, "http://" + backend.address() + "/pages/tips.html");
    // Waits for the page to load before the trigger.
    until(page::isLoaded);
    ABBI.trigger("tips");
    until(() -> tooltip("Start here") != null);
    return page;
  }

  static String step(String screen, String data, String text) {
    // Builds one step in single-quoted JSON, which data() turns into double quotes. The step has a
    // screen filter, element 1 with the given match data and a click action, and a tooltip with
    // the given text.
    return "{'filter_view':'" + screen + "','elementid':1,'elements':{'1':{'data':" + data
        + ",'action':'click','cta':'abbi://wt/step','cta_id':1}},'components':{'0':{'type':'tooltip','canvasid':0}},"
        + "'canvas':{'0':{'style':{},'widgets':{'0':{'type':'text','text':'" + text + "'}}}}}";
  }

  @Test
  public void aWalkthroughStartsAtTheFirstStepOnThisScreenInThisOrientationElseAtItsFirst() throws Exception {
    String home = "com.cyvitia.storage.activities.main_activity.MainActivity";
    String splash = "com.cyvitia.storage.activities.splash_activity.SplashActivity";
    app("{'_id':401,'key':'match','cap':-1,'trigger':2,'type':3},{'_id':402,'key':'away','cap':-1,'trigger':2,'type':3}");
    // Campaign 401: step 0 is on the splash screen, step 1 is on Home but only in orientation 2,
    // and step 2 is on Home with no orientation.
    data("promotions/401.json", "{'version':1,'steps':[" + step(splash, "{'id':'btnMemory'}", "Elsewhere") + ","
        + step(home, "{'id':'btnMemory','orientation':2}", "Sideways") + "," + step(home, "{'id':'btnMemory'}", "Here") + "]}");
    // Campaign 402 has no step on Home.
    data("promotions/402.json", "{'version':1,'steps':[" + step(splash, "{'id':'btnMemory'}", "First") + "]}");
    openHome(2);
    ABBI.trigger("match");
    until(() -> tooltip("Here") != null);
    // It started at step 2, the first step that matches this screen and orientation, and the
    // impression gives that reason.
    assertEquals("relevant", event("step_imp").getString("play_reason"));
    ABBI.trigger("away");
    until(() -> tooltip("First") != null);
    until(() -> steps("step_imp").size() == 2);
    // Step indexes of both impressions: 2 for the matching campaign, 0 for the campaign with
    // nothing on this screen.
    assertEquals("[2, 0]", steps("step_imp").toString());
  }

  @Test
  public void aScrollStepThatFailsTakesItsScrollHintDownAndShowsItsTooltipAgain() throws Exception {
    // Built straight from JSON: one step with a tooltip and a scroll component and no screen
    // filter, started without any activity.
    PromotionFlow flow = (PromotionFlow) WMPromotionObject.promotionWithData(new JSONObject(("{'type':3,'version':1,'steps':"
        + "[{'elementid':1,'elements':{'1':{'data':{'id':'btnClean'}}},'components':{'0':{'type':'tooltip'},'1':{'type':'scroll'}}}]}")
        .replace('\'', '"')));
    WalkthroughController controller = new WalkthroughController(listener(WalkthroughController.WalkthroughListener.class, new ArrayList<>()));
    controller.startWalkThrough(flow, 0);
    // 20.1 s covers the forty tries. After the failure the tooltip is visible again and the scroll
    // hint is hidden.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20100));
    assertTrue(flow.getStep(0).getComponents().get(0).isVisible());
    assertFalse(flow.getStep(0).getComponents().get(1).isVisible());
  }

  @Test
  public void aStepIsTriedFortyTimesHalfASecondApartAndAReplayTriesAgainInFull() throws Exception {
    PromotionFlow flow = (PromotionFlow) WMPromotionObject.promotionWithData(new JSONObject(
        "{'type':3,'steps':[{'elementid':1,'elements':{'1':{'data':{'id':'btnClean'}}}}]}".replace('\'', '"')));
    List<String> heard = new ArrayList<>();
    WalkthroughController controller = new WalkthroughController(listener(WalkthroughController.WalkthroughListener.class, heard));
    controller.startWalkThrough(flow, 0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20100));
    // Each try reports the step as shown, so 20.1 s yields 40 tries and then one failure.
    assertEquals(40, Collections.frequency(heard, "onStepShown"));
    assertEquals(1, Collections.frequency(heard, "onWalkthroughFailed"));
    // A replay starts the count over: forty more tries and a second failure.
    controller.playCurrentStep();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20100));
    assertEquals(80, Collections.frequency(heard, "onStepShown"));
    assertEquals(2, Collections.frequency(heard, "onWalkthroughFailed"));
  }

  /** A listener that notes the name of each call it gets. */
  static <T> T listener(Class<T> type, List<String> heard) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      // Records each method name; every call returns null.
      heard.add(method.getName());
      return null;
    }));
  }

  ElementCheck check(String target) throws Exception {
    // Single quotes in the target become double quotes before parsing.
    return new ElementCheck(activity, new ActionPayload(new JSONObject("{'data':" + target.replace('\'', '"') + "}")), false, true);
  }

  @Test
  public void aViewIsFoundByIdOrPathWhenShownAndAPageElementByItsDescriptionAndKey() throws Exception {
    sample();
    openHome(3);
    assertEquals(activity.findViewById(R.id.btnMemory), check("{'id':'btnMemory'}").getView());
    // A path entry with index 0 and a class name matches only when the view there has that class:
    // LinearLayout matches, FrameLayout does not.
    assertEquals(ElementCheck.FOUND, check("{'path':[{'index':0,'className':'android.widget.LinearLayout'}]}").getStatus());
    assertEquals(ElementCheck.NOT_FOUND, check("{'path':[{'index':0,'className':'android.widget.FrameLayout'}]}").getStatus());
    // A view that exists but is not shown gives NOT_VISIBLE; one absent from the screen gives
    // NOT_FOUND.
    assertEquals(ElementCheck.NOT_VISIBLE, check("{'id':'externalBtn'}").getStatus());
    assertEquals(ElementCheck.NOT_FOUND, check("{'id':'btnClean'}").getStatus());

    WebPage page = WebPage.open(activity, "http://" + backend.address() + "/pages/tips.html");
    until(page::isLoaded);
    List<String> loaded = new ArrayList<>();
    // Registered before setWebView so the bridge-loaded signal is not missed.
    EventBus.getInstance().register((key, args) -> loaded.add(key), "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED");
    JsBridgeManager bridge = JsBridgeManager.getInstance();
    bridge.setWebView(page);
    // The page element is described by its tag, id and text.
    ElementInfo scan = new CaptureTarget(new JSONObject().put("web_element_description",
        "{\"tag\":\"button\",\"id\":\"other\",\"text\":\"Scan for junk\"}")).getElementInfo();
    List<Object> answers = new ArrayList<>();
    JsBridgeManager.ElementCallback callback = new JsBridgeManager.ElementCallback() {
      public void onNotFound() {
        answers.add("not found");
      }

      public void onFound(ElementInfo info) {
        answers.add(info);
      }
    };
    bridge.findElement(9007199254740993L, scan, false, callback);
    // Before the bridge has loaded, the lookup answers not found at once, without any idling.
    assertEquals("[not found]", answers.toString());
    until(() -> !loaded.isEmpty());
    answers.clear();
    bridge.findElement(9007199254740993L, scan, false, callback);
    until(() -> !answers.isEmpty());
    ElementInfo element = (ElementInfo) answers.get(0);
    float dp = activity.getResources().getDisplayMetrics().density;
    // The element's frame comes back in dp scaled to pixels: 16 to 176 across, 120 to 168 down.
    assertEquals(new RectF(16 * dp, 120 * dp, 176 * dp, 168 * dp), element.getFrame());
    bridge.trackElement(element, listener(WMJsBridgeInterface.ElementListener.class, new ArrayList<>()));
    answers.clear();
    // The two ids differ only in the last digit, and only the tracked element's id answers; the
    // extra idle lets a late answer for the other id show up.
    bridge.getElementFrame("9007199254740993", answers::add);
    bridge.getElementFrame("9007199254740992", answers::add);
    until(() -> answers.size() > 0);
    until(() -> true);
    assertEquals("[" + element.getFrame() + "]", answers.toString());
  }
}
