/*
 * Checks how the SDK handles its backend's answers at start and when sending stats: a refusal
 * naming other servers, a refusal with no body after a cached start, a disabled definition, and
 * events refused a few times. Each test writes its data files first and only then calls
 * backend.release(), so requests held since the app started are answered from that data. until()
 * then idles the main looper until the expected state shows.
 */
package com.cyvitia.storage.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.ActivityState;
import abbi.io.abbisdk.EventBus;
import abbi.io.abbisdk.KeyValueStore;
import abbi.io.abbisdk.PromotionRegistry;
import abbi.io.abbisdk.SecureStorage;

import android.app.Activity;

import com.cyvitia.storage.activities.pre_splash.PreSplash;

import backend.CampaignBackend;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rules the start and the stats rest on. */
public class SdkRulesTest extends SdkTestBase {

  @Test
  public void aFailureWithLocationsMovesTheServersAndRetries() throws Exception {
    // A second backend, with its own data directory and port and serving a bare enabled
    // definition, is where the SDK gets sent.
    File otherData = Files.createTempDirectory("sdk-other").toFile();
    CampaignBackend other = new CampaignBackend(otherData, 0);
    try {
      Files.write(new File(otherData, "apps.json").toPath(), "{\"enabled\":true,\"__ctx__\":{}}".getBytes());
      String there = other.address();
      // The main backend answers the apps call with 409 and a body whose locations point all three
      // servers at the second backend.
      data("answers/apps.json", "{'status':409,'body':{'locations':{'api_server':'" + there
          + "','stats_server':'" + there + "','app_server':'" + there + "'}}}");
      backend.release();
      until(() -> ActivityState.getInstance().getAppDefinition() != null);
      assertTrue(other.requests().contains("GET apps"));
      // The move is kept: the stored redirect value holds the second backend's address.
      assertTrue(KeyValueStore.getInstance().getString("APP_URL_REDIRECT_GDPR", "env").contains(there));
    } finally {
      // Stopped in finally so its port closes even when an assertion fails.
      other.stop();
    }
  }

  @Test
  public void aFailureWithoutBodyReplaysTheCachedDefinitionAndCampaigns() throws Exception {
    // Campaign 9 has no content, so the cache has none for it either.
    app("{'_id':7,'key':'again','cap':-1,'trigger':2,'type':0,'name':'Cached'},{'_id':9,'cap':-1,'trigger':0,'type':0,'name':'Gone'}");
    data("promotions/7.json", "{'style':{},'widgets':{'0':{'type':'text','text':'From the cache'}}}");
    backend.release();
    // The first start must have stored campaign content before the refusal is laid out.
    until(() -> SecureStorage.getInstance().getJson("PROMOTION_CONTENT") != null);

    data("answers/apps.json", "{'status':503}");
    // Clears the request log and holds requests again, then onCreate starts the SDK afresh as a
    // new app start would.
    backend.forget();
    backend.hold();
    RuntimeEnvironment.getApplication().onCreate();
    List<String> fetched = new CopyOnWriteArrayList<>();
    // Registered before release so the fetched signal cannot pass unseen.
    EventBus.getInstance().register((key, args) -> fetched.add(key), "walkme.sdk.DATA_FETCHED");
    backend.release();
    until(() -> fetched.contains("walkme.sdk.DATA_FETCHED"));
    assertEquals("Cached", PromotionRegistry.getInstance().getCampaignData().getPromotionById(7).getName());
    assertTrue(backend.requests().contains("GET apps"));
    // Apps was asked and refused, and campaign 7 came from the cache, since its content was not
    // fetched again.
    assertFalse(backend.requests().contains("GET promotions/7"));
    Activity home = CampaignJobsTest.home().get();
    // Waits for the Home screen's transition event so the SDK has seen the screen before the
    // trigger.
    until(() -> !CampaignJobsTest.events("view_transition").isEmpty());
    ABBI.trigger("again");
    until(() -> CampaignJobsTest.shown(home, "From the cache") != null);
  }

  @Test
  public void aDisabledDefinitionShutsTheSdkDownAndIsNotCached() throws Exception {
    data("apps.json", "{'enabled':false,'__ctx__':{'session':{'id':'s-2'}}}");
    backend.release();
    until(() -> ActivityState.getInstance().getAppDefinition() != null);
    Robolectric.buildActivity(PreSplash.class).setup();
    // Nothing can be awaited when asserting absence, so half a second passes for any late caching
    // or sending to show.
    Thread.sleep(500);
    assertNull(SecureStorage.getInstance().getJson("APP_DEF"));
    assertNull(PromotionRegistry.getInstance().getCampaignData());
    assertTrue(received("events").isEmpty());
  }

  @Test
  public void queuedEventsAreResentAsABatchUntilTheyGetThrough() throws Exception {
    app("{'_id':8,'cap':-1,'trigger':2,'type':0,'name':'Later'}");
    data("promotions/8.json", "{'style':{},'widgets':{}}");
    data("answers/events.json", "{'status':503,'times':3,'device':'" + device() + "','body':{'error':'busy'}}");
    // Idles the main looper once before the backend answers.
    until(() -> true);
    backend.release();
    until(() -> !received("events").isEmpty());
    JSONArray batch = (JSONArray) received("events").get(0);
    assertEquals("session_started", batch.getJSONObject(0).getString("type"));
    // Four posts from this device: the three refused ones and the one that got through.
    assertEquals(4, backend.requests(device()).stream().filter("POST events"::equals).count());
    assertNotNull(event("session_started"));
  }
}
