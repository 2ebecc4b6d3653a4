/*
 * Runs campaigns end to end on the Home screen. Each test writes a campaign list, copying the
 * sample content and images beside it, releases the backend and opens MainActivity. Waits follow
 * until views or reported events appear. The helpers search the window's view tree for a shown
 * view by text, description or type, and read the uploaded events, flattening batches, to pick out
 * impressions and clicks. ABBI.trigger, ABBI.setFlag and taps drive the campaigns. The tests check
 * what appears, which click type and cta_id are reported, and which intents leave the app.
 */
package com.cyvitia.storage.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.CampaignData;
import abbi.io.abbisdk.CtaTracker;
import abbi.io.abbisdk.EventBus;
import abbi.io.abbisdk.KeyValueStore;
import abbi.io.abbisdk.LauncherPromotionFragment;
import abbi.io.abbisdk.PromotionRegistry;
import abbi.io.abbisdk.info.WMCampaignInfo;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyvitia.storage.R;
import com.cyvitia.storage.activities.main_activity.MainActivity;
import com.cyvitia.storage.activities.splash_activity.SplashActivity;
import com.cyvitia.storage.host.Phone;
import com.cyvitia.storage.util.prefs.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Campaigns on screen (the sample campaigns of stubs/backend/sample), their actions and reports. */
public class CampaignJobsTest extends SdkTestBase {

  /**
   * Campaign 101 keyed "welcome", with no cap (-1) and trigger 2. In the tests that use it, it
   * shows only after ABBI.trigger("welcome").
   */
  static final String WELCOME = "{'_id':101,'key':'welcome','cap':-1,'trigger':2,'type':0,'name':'Welcome'}";

  /** The test's campaign list over the sample campaigns' content and images. */
  static void sample(String campaigns) throws IOException {
    // The list is written first, then every sample content and image file is copied under data.
    // That way a campaign reached only by a link, such as 103, still has content. Files.copy
    // without options fails if a file of that name is already there.
    app(campaigns);
    for (String dir : new String[] {"promotions", "images"}) {
      new File(data, dir).mkdirs();
      try (java.util.stream.Stream<Path> files = Files.list(Paths.get("stubs/backend/sample", dir))) {
        for (Path file : (Iterable<Path>) files::iterator) {
          Files.copy(file, new File(data, dir + "/" + file.getFileName()).toPath());
        }
      }
    }
  }

  /**
   * The pref is written before the activity is built, so MainActivity reads it while setup() runs
   * create, start and resume.
   */
  static ActivityController<MainActivity> home() {
    Phone.addPrimaryVolume();
    Prefs.putBoolean("firstTimeScan", false);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** The shown view with that text (or content description) on the activity's screen, or null. */
  static View shown(Activity activity, String text) {
    return find(activity.getWindow().getDecorView(), text);
  }

  /**
   * Depth-first search that returns the first match. A view that is not shown ends the search of
   * its whole subtree. String.valueOf turns a null description into "null", so only a search for
   * that text would match it.
   */
  private static View find(View view, String text) {
    if (!view.isShown()) return null;
    if (text.contentEquals(String.valueOf(view.getContentDescription()))
        || (view instanceof TextView && text.contentEquals(((TextView) view).getText()))) {
      return view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  /**
   * Unlike find, this search still goes into views that are not shown. Only the match itself must
   * be shown.
   */
  static <T extends View> T first(View view, Class<T> type) {
    if (type.isInstance(view) && view.isShown()) return type.cast(view);
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = first(((ViewGroup) view).getChildAt(i), type);
      if (found != null) return found;
    }
    return null;
  }

  /** The PROMO_CLK event of that campaign with that click type, or null. */
  static JSONObject click(long promotionId, String clkType) throws Exception {
    // Returns the first matching event in upload order. A later click of the same campaign and
    // type is never returned.
    for (JSONObject e : events("promo_clk")) {
      if (e.getLong("promotion_id") == promotionId && e.getString("clk_type").equals(clkType)) return e;
    }
    return null;
  }

  static List<JSONObject> events(String type) throws Exception {
    List<JSONObject> found = new ArrayList<>();
    for (Object sent : received("events")) {
      // An upload is either a JSON array batch or a single object. A single object is wrapped so
      // both cases are read by one loop.
      org.json.JSONArray batch = sent instanceof org.json.JSONArray ? (org.json.JSONArray) sent : new org.json.JSONArray().put(sent);
      for (int i = 0; i < batch.length(); i++) {
        if (type.equals(batch.getJSONObject(i).optString("type"))) found.add(batch.getJSONObject(i));
      }
    }
    return found;
  }

  static boolean loaded(long promotionId) {
    return PromotionRegistry.getInstance().getPromotionById(promotionId) != null;
  }

  /**
   * Robolectric removes the intent it returns, so each call gives the next started activity or
   * null.
   */
  static Intent nextOutside() {
    return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  @Test
  public void job1_aHappyMomentShowsOnceTheScreenIsStill() throws Exception {
    // Campaign 106 is a happy moment (trigger 1) that may be shown once (cap 1).
    sample("{'_id':106,'cap':1,'trigger':1,'type':1,'name':'Rate us'}");
    backend.release();
    ABBI.setFlag(1234);
    ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
    // The splash runs its whole lifecycle before Home opens.
    splash.pause().stop().destroy();
    Activity home = home().get();
    until(() -> events("view_transition").size() == 2);
    // Right after Home opens, with its two view transitions reported, the happy moment is not yet
    // shown.
    assertNull(shown(home, "Enjoying Storage Cleaner?"));
    // A real 2.1 s pause and then a click on the storage button come before the test expects the
    // campaign.
    Thread.sleep(2100);
    home.findViewById(R.id.btnStorage).performClick();
    until(() -> shown(home, "Enjoying Storage Cleaner?") != null);
    until(() -> !events("promo_imp").isEmpty());
    // The impression reports trigger 1, the campaign's trigger value.
    assertEquals(1, events("promo_imp").get(0).getInt("trigger"));
  }

  @Test
  public void job2_triggerShowsTheCampaignOfAKeyUnlessRestricted() throws Exception {
    sample(WELCOME);
    Path apps = new File(data, "apps.json").toPath();
    // With sampling_rate 0, the two triggers below show nothing. Once ABBI.setFlag(1234) is
    // called, the same trigger shows the campaign.
    Files.write(apps, new String(Files.readAllBytes(apps)).replace("\"sampling_rate\":1", "\"sampling_rate\":0").getBytes());
    backend.release();
    Activity home = home().get();
    until(() -> loaded(101) && !events("view_transition").isEmpty());
    ABBI.trigger("welcome");
    // An empty key must not show anything either.
    ABBI.trigger("");
    Thread.sleep(300);
    // An always-true condition ends the wait at its first check. The assertion below then finds no
    // campaign on screen.
    until(() -> true);
    assertNull(shown(home, "Clean now"));
    ABBI.setFlag(1234);
    ABBI.trigger("welcome");
    until(() -> shown(home, "Clean now") != null);
    until(() -> !events("promo_imp").isEmpty());
    // The impression carries the key the campaign was triggered by, "welcome", not its id.
    assertEquals("welcome", events("promo_imp").get(0).getString("triggering_campaign_id"));
  }

  @Test
  public void job3_aCampaignShowsItsWidgetsBackCoverAndCloseButton() throws Exception {
    // 101 has trigger 0 and is expected on screen as soon as Home opens. 102 and 104 wait for
    // their keys.
    sample("{'_id':101,'cap':-1,'trigger':0,'type':0,'name':'Welcome'},"
        + "{'_id':102,'key':'tips','cap':-1,'trigger':2,'type':1,'name':'Tips'},"
        + "{'_id':104,'key':'survey','cap':-1,'trigger':2,'type':2,'name':'Survey'}");
    backend.release();
    Activity home = home().get();
    until(() -> shown(home, "Clean now") != null);
    TextView button = (TextView) shown(home, "Clean now");
    assertEquals(0xffffffff, button.getCurrentTextColor());
    assertTrue(shown(home, "Free up space in one tap") != null && shown(home, "Close") != null);
    Spanned link = (Spanned) ((TextView) shown(home, "Rate us in the store")).getText();
    assertEquals(1, link.getSpans(0, link.length(), ClickableSpan.class).length);
    assertNotNull(first(home.getWindow().getDecorView(), abbi.io.abbisdk.CtaImageView.class).getDrawable());
    View root = first(home.getWindow().getDecorView(), abbi.io.abbisdk.FullScreenLayout.class);
    // The backdrop is 0x80000000, black at half alpha.
    assertEquals(0x80000000, ((android.graphics.drawable.ColorDrawable) root.getBackground()).getColor());

    until(() -> loaded(102) && loaded(104));
    ABBI.trigger("tips");
    until(() -> shown(home, "Show me") != null);
    View decor = home.getWindow().getDecorView();
    assertNotNull(first(decor, abbi.io.abbisdk.CtaRectView.class));
    assertNotNull(first(decor, abbi.io.abbisdk.GifView.class));
    // Showing the tips campaign replaced the welcome campaign on screen.
    assertNull(shown(home, "Clean now"));

    ABBI.trigger("survey");
    until(() -> first(decor, WebView.class) != null);
    // The survey (type 2) shows its url in a WebView.
    assertEquals("https://survey.example.org/storage-cleaner", shadowOf(first(decor, WebView.class)).getLastLoadedUrl());
  }

  @Test
  public void job4_actionsGoThroughTheirHandlerAndAreReported() throws Exception {
    sample(WELCOME + ",{'_id':104,'key':'survey','cap':-1,'trigger':2,'type':2,'name':'Survey'}");
    backend.release();
    Activity home = home().get();
    until(() -> loaded(101) && loaded(104) && !events("view_transition").isEmpty());
    ABBI.trigger("welcome");
    until(() -> shown(home, "Clean now") != null);
    shown(home, "Clean now").performClick();
    until(() -> click(101, "ok") != null);
    assertEquals(1, click(101, "ok").getInt("cta_id"));
    assertTrue(CtaTracker.getInstance().isTriggeredThisSession("101,abbi://ok"));
    until(() -> shown(home, "Clean now") == null);

    ABBI.trigger("welcome");
    until(() -> shown(home, "Close") != null);
    shown(home, "Close").performClick();
    // The close button is reported with cta_id -1.
    until(() -> click(101, "close") != null && click(101, "close").getInt("cta_id") == -1);

    ABBI.trigger("welcome");
    until(() -> shown(home, "Rate us in the store") != null);
    TextView text = (TextView) shown(home, "Rate us in the store");
    ((Spanned) text.getText()).getSpans(0, 1000, ClickableSpan.class)[0].onClick(text);
    // A link in the text is reported with the link itself as the click type, and its intent is
    // started outside the app.
    until(() -> click(101, "market://details?id=com.cyvitia.storage") != null);
    assertEquals("market://details?id=com.cyvitia.storage", nextOutside().getDataString());

    ABBI.trigger("welcome");
    until(() -> shown(home, "Clean now") != null);
    long now = SystemClock.uptimeMillis();
    // A single ACTION_DOWN at (5, 5), with no ACTION_UP, is enough for the campaign to close with
    // click type "maybe".
    home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
    until(() -> click(101, "maybe") != null && shown(home, "Clean now") == null);

    ABBI.trigger("survey");
    until(() -> first(home.getWindow().getDecorView(), WebView.class) != null);
    WebView page = first(home.getWindow().getDecorView(), WebView.class);
    // onPageFinished is called by hand with the survey's thanks url. That url ends the survey,
    // reported as "ok" with cta_id 4.
    shadowOf(page).getWebViewClient().onPageFinished(page, "https://survey.example.org/thanks");
    until(() -> click(104, "ok") != null && first(home.getWindow().getDecorView(), WebView.class) == null);
    assertEquals(4, click(104, "ok").getInt("cta_id"));
  }

  @Test
  public void job5_linkedCampaignsAndSafeStartsOpenTheNextCampaign() throws Exception {
    sample("{'_id':102,'key':'tips','cap':-1,'trigger':2,'type':1,'name':'Tips'},"
        + "{'_id':103,'key':'thanks','cap':-1,'trigger':2,'type':1,'name':'Thanks'},"
        + "{'_id':106,'cap':1,'trigger':1,'type':1,'name':'Rate us'}");
    backend.release();
    ABBI.setFlag(1234);
    Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
    ActivityController<MainActivity> controller = home();
    Activity home = controller.get();
    // Campaign 102 is loaded, and the splash and Home each gave a view transition.
    until(() -> loaded(102) && events("view_transition").size() == 2);
    ABBI.trigger("tips");
    until(() -> shown(home, "Show me") != null);
    shown(home, "Show me").performClick();
    until(() -> shown(home, "Thanks for cleaning") != null);
    until(() -> events("promo_imp").size() == 2);
    // The second impression belongs to linked campaign 103, and its triggering_campaign_id is the
    // linking campaign, "102".
    assertEquals("102", events("promo_imp").get(1).getString("triggering_campaign_id"));
    shown(home, "Close").performClick();
    // The linked campaign took over only while it played: a happy moment comes after it.
    Thread.sleep(2100);
    home.findViewById(R.id.btnStorage).performClick();
    until(() -> shown(home, "Enjoying Storage Cleaner?") != null);

    // The trigger is given a url as well. The campaign closes and the url is started outside the
    // app. The campaign is expected to come back only after Home is stopped and restarted.
    ABBI.trigger("thanks", "https://cyvitia.example/deal");
    until(() -> shown(home, "Thanks for cleaning") == null);
    assertEquals("https://cyvitia.example/deal", nextOutside().getDataString());
    controller.pause().stop();
    Thread.sleep(300);
    until(() -> true);
    // While Home is stopped, the campaign stays away.
    assertNull(shown(home, "Thanks for cleaning"));
    controller.restart().resume();
    until(() -> shown(home, "Thanks for cleaning") != null);
  }

  @Test
  public void job6_postActionsOpenTheNextCampaignAndCallTheHost() throws Exception {
    // Two post actions: a safe start of campaign 103 and a callback to the host's campaign info
    // listener.
    sample("{'_id':101,'key':'welcome','cap':-1,'trigger':2,'type':0,'name':'Welcome','actions':["
        + "{'group':'post_action','type':'SAFE_START','value':'abbi://promotion/103'},"
        + "{'group':'post_action','type':'CLIENT_CALLBACK','value':''}]}");
    backend.release();
    List<WMCampaignInfo> infos = new ArrayList<>();
    ABBI.setCampaignInfoListener(infos::add);
    Activity home = home().get();
    until(() -> loaded(101) && !events("view_transition").isEmpty());
    ABBI.trigger("welcome");
    until(() -> shown(home, "Clean now") != null);
    shown(home, "Clean now").performClick();
    until(() -> shown(home, "Thanks for cleaning") != null && infos.size() == 1);
    // The listener gets the last cta, and the cta id and promotion id as strings: "1" and "101".
    assertEquals("abbi://ok", infos.get(0).getLastCta());
    assertEquals("1", infos.get(0).getCtaId());
    assertEquals("101", infos.get(0).getPromotionId());
  }

  @Test
  public void job7_aLauncherStaysAcrossScreensReportsClicksAndGoesWhenRefused() throws Exception {
    // Campaign 105 (type 4) is the launcher whose label reads "Tips". 102 has trigger 0 as well.
    sample("{'_id':105,'cap':-1,'trigger':0,'type':4,'name':'Launcher'},"
        + "{'_id':102,'cap':-1,'trigger':0,'type':1,'name':'Tips'}");
    backend.release();
    // Both campaigns are registered before Home opens.
    until(() -> loaded(105) && loaded(102));
    Activity home = home().get();
    until(() -> shown(home, "Tips") != null);
    shown(home, "Tips").performClick();
    until(() -> shown(home, "Thanks for cleaning") != null);
    until(() -> click(105, "abbi://promotion/103") != null);
    // The launcher stays on screen while the linked campaign plays.
    assertNotNull(shown(home, "Tips"));
    shown(home, "Close").performClick();

    Activity next = Robolectric.buildActivity(MainActivity.class).setup().get();
    until(() -> shown(next, "Tips") != null);
    // On a second MainActivity the launcher is shown again, as a LauncherPromotionFragment under
    // that tag.
    assertTrue(next.getFragmentManager().findFragmentByTag("WALKME_FRAGMENT_LAUNCHER") instanceof LauncherPromotionFragment);
    // After 10 s of real time and a click on the storage button, 102's campaign is expected to
    // show and the launcher to leave.
    Thread.sleep(10000);
    next.findViewById(R.id.btnStorage).performClick();
    until(() -> shown(next, "Show me") != null);
    until(() -> shown(next, "Tips") == null);
  }

  @Test
  public void clickStatesAndCapsFilterTheCampaigns() throws Exception {
    // Five campaigns with empty content. Their stored click states and display counts are set
    // below, before any data is fetched.
    app("{'_id':1,'cap':3,'trigger':0},{'_id':2,'cap':3,'trigger':0},{'_id':3,'cap':2,'trigger':0},"
        + "{'_id':4,'cap':3,'trigger':0},{'_id':5,'cap':-1,'trigger':1}");
    for (int id = 1; id <= 5; id++) data("promotions/" + id + ".json", "{'style':{},'widgets':{}}");
    KeyValueStore store = KeyValueStore.getInstance();
    // 1 is marked "never" and 2 "maybe". 3 has been displayed twice against a cap of 2. 4 is
    // marked "ok" and has been displayed once against a cap of 3.
    store.saveClickType(1, "never");
    store.saveClickType(2, "maybe");
    store.incrementDisplayCount(3L);
    store.incrementDisplayCount(3L);
    store.saveClickType(4, "ok");
    store.incrementDisplayCount(4L);
    List<String> keys = new ArrayList<>();
    EventBus.getInstance().register((key, args) -> keys.add(key), "walkme.sdk.DATA_FETCHED");
    backend.release();
    until(() -> keys.contains("walkme.sdk.DATA_FETCHED"));
    CampaignData campaigns = PromotionRegistry.getInstance().getCampaignData();
    // Of the trigger-0 campaigns only 4 is kept. 5 (trigger 1, no cap) becomes the happy moment.
    assertEquals(1, campaigns.getStaticPromotions().size());
    assertEquals(4, campaigns.getStaticPromotions().get(0).getPromotionId());
    assertEquals(5, campaigns.getHappyMomentPromotions().get(0).getPromotionId());
    // Campaigns filtered out by their "never" and "maybe" states have no content requested.
    assertTrue(!backend.requests().contains("GET promotions/1") && !backend.requests().contains("GET promotions/2"));
  }
}
