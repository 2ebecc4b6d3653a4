/*
 * Drives one long session to check the stats the SDK sends. The first events are refused twice for
 * this device and must arrive later as a batch. Screens opened in order then report transitions
 * with their own durations, a tap on a button added at runtime reports an interaction, and an
 * exception thrown on a plain thread is posted to the logs route.
 */
package com.cyvitia.storage.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;

import com.cyvitia.storage.activities.pre_splash.PreSplash;
import com.cyvitia.storage.activities.splash_activity.SplashActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Session start, a view transition per activity, interactions, queued events resent as a
 * batch once sending works again, and uncaught errors posted to the logs.
 */
public class UsageStatsTest extends SdkTestBase {

  @Test
  public void usageIsReported() throws Exception {
    app("{'_id':101,'cap':-1,'trigger':2,'type':0,'name':'Later'}");
    data("promotions/101.json", "{'style':{},'widgets':{}}");
    // Refusals for this test's device only: the SDKs of earlier tests may still be sending.
    data("answers/events.json", "{'status':503,'times':2,'device':'" + device() + "','body':{'error':'busy'}}");
    until(() -> true);
    backend.release();
    // Single events arrive as JSON objects; the first JSON array marks the resent batch.
    until(() -> received("events").stream().anyMatch(sent -> sent instanceof JSONArray));
    JSONArray batch = (JSONArray) received("events").stream().filter(sent -> sent instanceof JSONArray).findFirst().get();
    assertEquals("session_started", batch.getJSONObject(0).getString("type"));
    // Real time passes so the session is already 4 s old when the first screen opens.
    Thread.sleep(4000);

    Activity pre = Robolectric.buildActivity(PreSplash.class).setup().get();
    // The splash screen is built from the intent the pre-splash screen started, as the app would
    // launch it.
    Activity splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(pre).getNextStartedActivity()).setup().get();
    until(() -> received("events").toString().contains("\"to_view\":\"" + SplashActivity.class.getName()));
    // event() returns the first transition, the one into the pre-splash screen.
    assertEquals(PreSplash.class.getName(), event("view_transition").getString("to_view"));
    // The first screen came 4 s into the session: leaving it reports its own time, not the session's.
    JSONObject left = (JSONObject) received("events").stream().filter(sent -> sent instanceof JSONObject
        && SplashActivity.class.getName().equals(((JSONObject) sent).optString("to_view"))).findFirst().get();
    // Whole seconds between the two transitions: ts 10000 and 13500 differ by 3500 ms, giving 3,
    // so the view duration may be at most 5. A duration counted from the session start would add
    // its 4 s lead and exceed that.
    long shown = (left.getLong("ts") - event("view_transition").getLong("ts")) / 1000;
    assertTrue(left.getInt("view_duration") <= shown + 2);

    Button scan = new Button(splash);
    scan.setText("Scan");
    scan.setOnClickListener(v -> { });
    ((ViewGroup) splash.findViewById(android.R.id.content)).addView(scan);
    // A positive width means the button has been laid out, so its screen position below is real.
    until(() -> scan.getWidth() > 0);
    int[] at = new int[2];
    scan.getLocationOnScreen(at);
    long now = SystemClock.uptimeMillis();
    // A down and then an up at the button's centre, sent through the window callback the way the
    // activity receives touches.
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
      splash.getWindow().getCallback().dispatchTouchEvent(
          MotionEvent.obtain(now, now, action, at[0] + scan.getWidth() / 2f, at[1] + scan.getHeight() / 2f, 0));
    }
    until(() -> event("interaction") != null);
    assertEquals("Button", event("interaction").getString("loc_label"));

    Thread crashing = new Thread(() -> {
      throw new IllegalStateException("boom");
    });
    crashing.start();
    crashing.join();
    // The uncaught exception on a plain thread reaches the logs route once, with its message and a
    // stack that names this test class.
    until(() -> received("logs").size() == 1);
    JSONObject log = (JSONObject) received("logs").get(0);
    assertEquals("boom", log.getString("msg_name"));
    assertTrue(log.getString("msg_content").contains("UsageStatsTest"));
  }
}
