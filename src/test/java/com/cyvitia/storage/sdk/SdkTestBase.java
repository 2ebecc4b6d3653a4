package com.cyvitia.storage.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvitia.storage.host.SdkHostApp;

import backend.CampaignBackend;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app starts the SDK against the campaign backend stand-in on a free port of 127.0.0.1. The
 * backend holds requests until a test has laid out its data and calls release().
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkHostApp.class)
public abstract class SdkTestBase {

  static CampaignBackend backend;
  static File data;

  /** One backend for the whole run: the SDK keeps the address of its assets once it used them. */
  @BeforeClass
  public static void startBackend() throws IOException {
    if (backend == null) {
      data = Files.createTempDirectory("sdk-data").toFile();
      backend = new CampaignBackend(data, 0);
    }
    backend.hold();
    System.setProperty("sdk.server", backend.address());
  }

  @AfterClass
  public static void stopBackend() {
    backend.release();
    System.clearProperty("sdk.server");
  }

  @After
  public void resetBackend() throws IOException {
    backend.hold();
    backend.forget();
    clean(data);
  }

  private static void clean(File dir) throws IOException {
    File[] files = dir.listFiles();
    if (files == null) return;
    for (File file : files) {
      if (file.isDirectory()) clean(file);
      Files.delete(file.toPath());
    }
  }

  /** Writes DATA/path (JSON with single quotes for brevity). */
  static void data(String path, String json) throws IOException {
    File file = new File(data, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
  }

  /** An enabled app definition with a server session and the given campaign list. */
  static void app(String promotions) throws IOException {
    data("apps.json", "{'enabled':true,'__ctx__':{'resources':{},'app':{'sampling_rate':1},"
        + "'session':{'id':'s-1','key':'k-1'}},'*':[" + promotions + "]}");
  }

  /** Idles the main looper (and lets time pass) until the condition holds. */
  static void until(Callable<Boolean> condition) throws Exception {
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
      if (condition.call()) return;
      Thread.sleep(20);
    }
    fail("timed out");
  }

  /** The first stats event of that type the backend received, or null. */
  static JSONObject event(String type) throws Exception {
    for (Object sent : received("events")) {
      JSONArray batch = sent instanceof JSONArray ? (JSONArray) sent : new JSONArray().put(sent);
      for (int i = 0; i < batch.length(); i++) {
        if (type.equals(batch.getJSONObject(i).optString("type"))) return batch.getJSONObject(i);
      }
    }
    return null;
  }

  /** This test's device: the one backend also hears the SDKs of earlier tests. */
  static String device() {
    return abbi.io.abbisdk.ActivityState.getInstance().getDeviceId();
  }

  /**
   * What the backend received on a route from this test's device: the one backend also hears the
   * SDKs of earlier tests, which may still resend what they had queued.
   */
  static List<Object> received(String route) {
    String device = device();
    List<Object> mine = new java.util.ArrayList<>();
    for (Object sent : backend.received(route)) {
      JSONArray batch = sent instanceof JSONArray ? (JSONArray) sent : new JSONArray().put(sent);
      JSONObject first = batch.optJSONObject(0);
      if (first == null || first.optString("device_id", device).equals(device)) mine.add(sent);
    }
    return mine;
  }
}
