/*
 * Robolectric tests of the campaign SDK's rules, run under the host application. Most tests build
 * campaigns from JSON through campaign() and check one rule each. The rules are impression limits
 * per session and trigger, the fragment and view chosen per campaign type, how link clicks are
 * routed, and how widget style keys become view properties. Two more tests cover removal of
 * expired cached assets and the magnitude a motion window reports. Singletons reached through
 * getInstance(), such as ResetHandler, CtaTracker and KeyValueStore, hold the state the tests read
 * back.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.cyvitia.storage.host.SdkHostApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules the campaign screens rest on: session limits, fragments and views, actions, styles. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkHostApp.class)
public class PromotionRulesTest {

  static WMPromotionObject campaign(String json) throws Exception {
    // The test JSON is written with single quotes, and swapping them to double quotes makes it
    // valid for JSONObject. For that reason no text passed here may hold a literal single quote.
    return WMPromotionObject.promotionWithData(new JSONObject(json.replace('\'', '"')));
  }

  @Test
  public void sessionLimitsCountImpressionsByTriggerAndCampaign() throws Exception {
    // Sets a per-session limit of one impression for static-trigger campaigns.
    ConfigManager.getInstance().applyAppDefinition(new AppDefinition(
        new JSONObject("{\"__ctx__\":{},\"max_session_static_imps\":1}")), true);
    PromotionManager manager = PromotionManager.getInstance();
    ResetHandler session = ResetHandler.getInstance();
    // The test pairs trigger 0 with STATIC, trigger 1 with HAPPY_MOMENT and trigger 2 with API
    // when it records impressions.
    WMPromotionObject fixed = campaign("{'_id':1,'trigger':0}");
    WMPromotionObject happy = campaign("{'_id':2,'trigger':1}");
    WMPromotionObject keyed = campaign("{'_id':3,'trigger':2}");
    assertTrue(manager.isWithinImpressionLimits(fixed, session.getImpressionStats()));
    session.recordImpression(1, WMPromotionObject.TriggerType.STATIC);
    // One static impression of campaign 1 reaches the limit of one. The happy-moment campaign is
    // counted apart and still passes.
    assertFalse(manager.isWithinImpressionLimits(fixed, session.getImpressionStats()));
    assertTrue(manager.isWithinImpressionLimits(happy, session.getImpressionStats()));
    session.recordImpression(2, WMPromotionObject.TriggerType.HAPPY_MOMENT);
    // A single happy-moment impression also blocks campaign 2.
    assertFalse(manager.isWithinImpressionLimits(happy, session.getImpressionStats()));

    session.recordImpression(3, WMPromotionObject.TriggerType.API);
    session.recordImpression(3, WMPromotionObject.TriggerType.API);
    // Two API impressions block campaign 3 while its source is unset. Marking the source as
    // TRIGGER_API lets the same counts pass, so the source decides which limit applies.
    assertFalse(manager.isWithinImpressionLimits(keyed, session.getImpressionStats()));
    keyed.getPromotionEventsData().setPromotionSource(PromotionEnums.PromotionSource.TRIGGER_API);
    assertTrue(manager.isWithinImpressionLimits(keyed, session.getImpressionStats()));
  }

  @Test
  public void eachKindGetsItsFragmentAndView() throws Exception {
    // setup() takes the activity through create, start and resume, so views can be built against
    // it.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Shared tail for the single-screen campaigns: an empty style and one URL widget.
    String content = ",'style':{},'widgets':{'0':{'type':'url','value':'https://a.example'}}}";
    WMPromotionObject popup = campaign("{'_id':1,'type':0" + content);
    WMPromotionObject survey = campaign("{'_id':2,'type':2" + content);
    WMPromotionObject launcher = campaign("{'_id':3,'type':4" + content);
    // Type 3 carries its content in a steps array instead of top-level widgets.
    WMPromotionObject walkthrough = campaign("{'_id':4,'type':3,'steps':[{'style':{},'widgets':{}}]}");
    // Types 0 and 2 both map to the default fragment, while types 4 and 3 each get their own.
    assertTrue(PromotionFragment.createForPromotion(popup) instanceof PromotionFragmentDefault);
    assertTrue(PromotionFragment.createForPromotion(survey) instanceof PromotionFragmentDefault);
    assertTrue(PromotionFragment.createForPromotion(launcher) instanceof LauncherPromotionFragment);
    assertTrue(PromotionFragment.createForPromotion(walkthrough) instanceof WalkthroughNativeFragment);

    ViewStyle style = ViewStyleParser.parseStyle(new JSONObject());
    // With the same style, the factory gives a web view for the type 2 survey and a native view
    // for the type 0 popup.
    assertTrue(PromotionViewFactory.createPromotionView(activity, survey, style, null) instanceof PromotionWebView);
    assertTrue(PromotionViewFactory.createPromotionView(activity, popup, style, null) instanceof PromotionView);
  }

  @Test
  public void aWalkthroughIsWrittenOutWithAStepThatHasNoElement() throws Exception {
    // The step names a view_id, yet getJson() still writes it out, so the steps array keeps its
    // single entry.
    WMPromotionObject walkthrough = campaign("{'_id':4,'type':3,'steps':[{'view_id':'1','style':{},'widgets':{}}]}");
    assertEquals(1, walkthrough.getJson().getJSONArray("steps").length());
  }

  @Test
  public void linksAreHandledByTheirKind() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    WMPromotionObject popup = campaign("{'_id':9,'type':0,'style':{},'widgets':{}}");
    final List<String> calls = new ArrayList<>();
    // Each callback appends to calls, so the whole dispatch order can be compared as one string.
    PromotionActions.PromotionCallback callback = new PromotionActions.PromotionCallback() {
      @Override public void onWalkthroughStep() { calls.add("step"); }
      @Override public void onPromotionLink(String link) { calls.add("link " + link); }
      @Override public void onAction(String link) { calls.add(link); }
    };
    // Every link goes through handleClick with the same index 4 and the same campaign.
    for (String uri : new String[] {"abbi://ok", "abbi://never", "abbi://wt/step/2", "abbi://promotion/55",
        "abbi://settings", "https://cyvitia.example/help"}) {
      PromotionActions.handleClick(4, uri, popup, callback);
    }
    // ok and never reach onAction without their scheme. wt/step calls onWalkthroughStep, and the
    // promotion link reaches onPromotionLink whole. The settings and web links reach onAction
    // whole.
    assertEquals("[ok, never, step, link abbi://promotion/55, abbi://settings, https://cyvitia.example/help]",
        calls.toString());
    assertTrue(CtaTracker.getInstance().isTriggeredThisSession("9,abbi://never"));
    // The last link clicked is stored as the campaign's last CTA.
    assertEquals("https://cyvitia.example/help", popup.getLastCta());
    // Started activities come back in start order: the web page first, then settings.
    Intent page = shadowOf(activity).getNextStartedActivity();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals("https://cyvitia.example/help", page.getDataString());
    // The settings link opens this app's details screen, addressed by a package: URI.
    assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
    assertEquals("package:com.cyvitia.storage", settings.getDataString());
  }

  @Test
  public void widgetsTakeEachStyleKeyWhereTheyReadIt() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    WMPromotionObject popup = campaign("{'_id':1,'type':0,'style':{},'widgets':{}}");
    // Holder of 400 by 300. A 100-wide button centred in it gets a left margin of (400 - 100) / 2
    // = 150.
    RelativeLayout.LayoutParams holder = new RelativeLayout.LayoutParams(400, 300);
    Widget button = new Widget(new JSONObject(("{'type':'btn','text':'Go','cta':'abbi://ok','style':{'color':'#ffffff',"
        + "'background-color':'#2e7d32','border-color':'#000000','border-width':'2px','border-radius':'4px',"
        + "'font-weight':'bold','width':'100px','hAlign':'center'}}").replace('\'', '"')), 1);
    Button view = (Button) ComponentViewFactory.createView(activity, popup, button, holder, false, null);
    // Hex colours gain full alpha, so #ffffff reads back as 0xffffffff.
    assertEquals(0xffffffff, view.getCurrentTextColor());
    // Background colour, border and radius together produce a GradientDrawable rather than a plain
    // colour.
    GradientDrawable background = (GradientDrawable) view.getBackground();
    assertEquals(0xff2e7d32, background.getColor().getDefaultColor());
    // The 4px radius is compared with dpToPx(4), so px values in styles are treated as dp.
    assertEquals(ViewUtils.dpToPx(activity, 4), background.getCornerRadius(), 0.01);
    assertEquals(150, ((RelativeLayout.LayoutParams) view.getLayoutParams()).leftMargin);

    Widget text = new Widget(new JSONObject(("{'type':'text','text':'Hi','style':{'color':'#ff0000',"
        + "'font-style':'italic','text-decoration':'underline'}}").replace('\'', '"')), 1);
    TextView label = (TextView) ComponentViewFactory.createView(activity, popup, text, holder, false, null);
    assertEquals(0xffff0000, label.getCurrentTextColor());
    // font-style italic sets the typeface style, while text-decoration underline sets a paint
    // flag.
    assertEquals(Typeface.ITALIC, label.getTypeface().getStyle());
    assertTrue((label.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);

    // The mask child adds no view, so the group holds only the button.
    Widget group = new Widget(new JSONObject(("{'type':'group','style':{'width':'200px','height':'100px'},'children':["
        + "{'type':'mask','style':{}},{'type':'btn','text':'Go','style':{'width':'100px','right':'0px'}}]}")
        .replace('\'', '"')), 1);
    RelativeLayout box = (RelativeLayout) ComponentViewFactory.createView(activity, popup, group, holder, false, null);
    assertEquals(1, box.getChildCount());
    // The expected 300 equals the holder's 400 width minus the button's 100. The right offset is
    // therefore measured against the holder passed in, not the group's 200 width.
    assertEquals(300, ((RelativeLayout.LayoutParams) box.getChildAt(0).getLayoutParams()).leftMargin);

    // A font size of 12.5px is expected to appear as dpToPx(13), so the value is rounded before
    // conversion.
    Widget sized = new Widget(new JSONObject(("{'type':'text','text':'Hi','style':{'font-size':'12.5px'}}")
        .replace('\'', '"')), 1);
    label = (TextView) ComponentViewFactory.createView(activity, popup, sized, holder, false, null);
    assertEquals(ViewUtils.dpToPx(activity, 13), label.getTextSize(), 0.01);

    // Built with put() instead of quote swapping, because the HTML value holds double quotes.
    Widget html = new Widget(new JSONObject().put("type", "text").put("style", new JSONObject())
        .put("html", "<p style=\"text-align:right\">Hi</p>"), 1);
    Spanned shown = (Spanned) ((TextView) ComponentViewFactory.createView(activity, popup, html, holder, false, null)).getText();
    AlignmentSpan[] align = shown.getSpans(0, shown.length(), AlignmentSpan.class);
    // text-align:right in the HTML becomes an ALIGN_OPPOSITE span on the shown text.
    assertEquals(Layout.Alignment.ALIGN_OPPOSITE, align[0].getAlignment());
  }

  @Test
  public void expiredAssetsAreDeletedFromTheFilesDirectory() {
    // The stored file's name matches the last path segment of the cached URL.
    File stored = new File(RuntimeEnvironment.getApplication().getFilesDir(), "old.png");
    BitmapFileUtils.saveBitmap(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "old.png");
    // The cache index maps the asset's URL to 1. After init() the stored file is gone, so that
    // entry counts as expired.
    KeyValueStore.getInstance().put(KeyValueStore.KEY_PREFIX + ".assets.cache", "{\"https://a.example/old.png\":1}");
    assertTrue(stored.exists());
    new AssetCache().init();
    assertFalse(stored.exists());
  }

  @Test
  public void motionSamplesKeepTheirMagnitude() {
    MotionDetector detector = new MotionDetector();
    // Ten identical windows go in before the checked one.
    for (int i = 0; i < 10; i++) {
      detector.classifyWindow(new float[] {0.03f, 0f, 0f});
    }
    // The eleventh window must still report 0.03, the length of the vector (0.03, 0, 0), so the
    // earlier windows do not shrink it.
    assertEquals(0.03, detector.classifyWindow(new float[] {0.03f, 0f, 0f}), 1e-9);
  }
}
