/*
 * Runs one SDK through a chain of flag codes and checks the one effect each code has. Those
 * effects are the environment name, the rtapi URL, restricted triggering, log output, a log file,
 * cleared click state, a rotation toast and web view zoom. Every step works on the same singletons
 * and on the state the earlier steps left behind, so the order of the setFlag calls matters.
 */
package com.cyvitia.storage.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.ABBIFlags;
import abbi.io.abbisdk.ActivityState;
import abbi.io.abbisdk.JsBridgeManager;
import abbi.io.abbisdk.KeyValueStore;
import abbi.io.abbisdk.PromotionManager;
import abbi.io.abbisdk.SdkClient;
import abbi.io.abbisdk.SdkLog;
import abbi.io.abbisdk.SessionTracker;

import android.app.Activity;
import android.webkit.WebView;

import com.cyvitia.storage.activities.pre_splash.PreSplash;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** ABBI.setFlag and ABBI.start with ABBIFlags, one effect per code. */
public class DebugFlagsTest extends SdkTestBase {

  @Test
  public void eachFlagHasItsEffect() throws Exception {
    app("");
    backend.release();
    Activity activity = Robolectric.buildActivity(PreSplash.class).setup().get();
    // Blocks until ActivityState holds an app definition after the PreSplash launch, so start and
    // the flags act on a loaded app.
    until(() -> ActivityState.getInstance().getAppDefinition() != null);

    ABBI.start("cyvitia-storage", "storage-cleaner-android", ABBIFlags.STAGING, activity.getApplication());
    assertEquals("STAGING", SdkClient.getEnvironment());
    ABBI.setFlag(2222);
    assertTrue(SessionTracker.getInstance().getApiClient().getRtapiUrl().startsWith("http://dr.rtapi."));
    // Flag 0 switches the environment to QA. The three servers are then pointed at the local
    // backend address before the remaining flags are tried.
    ABBI.setFlag(0);
    assertEquals("QA", SdkClient.getEnvironment());
    String server = backend.address();
    SdkClient.updateServers(new JSONObject().put("api_server", server).put("stats_server", server).put("app_server", server));

    ABBI.setFlag(1234);
    assertTrue(PromotionManager.triggerWhenRestricted);

    // The sink records each logged message. Before 1739 a trigger of an unknown key logs nothing;
    // after it, the first message names the missing key.
    List<String> lines = new ArrayList<>();
    SdkLog.logSink = (level, tag, message) -> lines.add(message);
    ABBI.trigger("missing");
    assertTrue(lines.isEmpty());
    ABBI.setFlag(1739);
    ABBI.trigger("missing");
    assertTrue(lines.get(0).contains("key does not exist"));

    ABBI.setFlag(17392);
    // Under 17392 the same missing-key messages go to WMLogger.txt in the files directory; the
    // trigger is repeated 200 times before the file is polled.
    for (int i = 0; i < 200; i++) ABBI.trigger("missing");
    File log = new File(activity.getFilesDir(), "WMLogger.txt");
    // The writer appends on a background task: wait for the line, not just the file.
    until(() -> {
      try {
        return log.exists() && new String(Files.readAllBytes(log.toPath())).contains("key does not exist");
      } catch (IOException e) {
        return false;
      }
    });

    // A saved click type for id 5 is the state flag 9999 must remove, and the same flag must leave
    // a positive promo reset time.
    KeyValueStore.getInstance().saveClickType(5, "never");
    ABBI.setFlag(9999);
    assertNull(KeyValueStore.getInstance().getState(5));
    assertTrue(ActivityState.getInstance().getPromoResetTime() > 0);

    ABBI.setFlag(8888);
    // After 8888 a second PreSplash launched under landscape qualifiers toasts the change from
    // portrait.
    RuntimeEnvironment.setQualifiers("+land");
    Robolectric.buildActivity(PreSplash.class).setup();
    assertEquals("Rotation: portrait -> landscape", ShadowToast.getTextOfLatestToast());

    // Under 1578 a web view handed to the JS bridge ends up with built-in zoom controls on.
    ABBI.setFlag(1578);
    WebView page = new WebView(activity);
    JsBridgeManager.getInstance().setWebView(page);
    assertTrue(page.getSettings().getBuiltInZoomControls());
  }
}
