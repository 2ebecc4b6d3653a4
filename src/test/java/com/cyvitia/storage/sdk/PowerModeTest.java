/*
 * Covers entering power mode with the gesture, console login and a stored session. It also covers
 * the main menu's items and order, App Info's log upload and its sync with a retry, and Exit Power
 * Mode. The session JSON saved after a login holds the token the console returned. A stored token
 * is checked against the backend the next time power mode is entered. Failed answers are set up
 * through data files that fail a route once with status 500.
 */
package com.cyvitia.storage.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import abbi.io.abbisdk.KeyValueStore;
import abbi.io.abbisdk.R;
import abbi.io.abbisdk.SdkStatus;
import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.AlertDialog;
import android.widget.ListAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Entering power mode, signing in, its menu, app info, logs, sync and exit. */
public class PowerModeTest extends PowerModeTestBase {

  @Test
  public void theGestureEntersAndTheConsoleLoginIsKept() throws Exception {
    console();
    backend.release();
    gesture();
    assertTrue(main.getWindow().getDecorView().findViewById(R.id.abbi_power_mode_bubble).isShown());
    assertEquals("Power Mode", title());
    // A wrong password keeps the login dialog with the refusal message; the right one leads on to
    // the menu and stores the session.
    login("editor@cyvitia.test", "wrong");
    until(() -> "wrong email or password".equals(String.valueOf(org.robolectric.Shadows.shadowOf(dialog()).getMessage())));
    login("editor@cyvitia.test", "secret");
    menu();
    JSONObject session = new JSONObject(KeyValueStore.getInstance().getString("WalkMeUser", "POWER_MODE_SESSION"));
    assertEquals("token-1", session.getString("token"));
  }

  @Test
  public void theMenuComesWithTheOverlayOutsideTheListsAndExitLeavesTheApp() throws Exception {
    enter();
    ListAdapter items = dialog().getListView().getAdapter();
    List<String> names = new ArrayList<>();
    // Items are read from the dialog's adapter in order, so the assertion fixes their order as
    // well as their names.
    for (int i = 0; i < items.getCount(); i++) names.add(items.getItem(i).toString());
    assertEquals(Arrays.asList("Capture", "Preview", "Simulate", "Captured Items", "App Info", "Exit Power Mode"), names);
    // Dismissing the menu and then clicking the bubble brings it back.
    dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    main.findViewById(R.id.abbi_power_mode_bubble).performClick();
    menu();
    choose("App Info");
    WMPromotionsActivity info = next(WMPromotionsActivity.class);
    assertTrue(info.findViewById(R.id.abbi_power_mode_bubble).isShown());
    // App Info shows the bubble over its own activity and no dialog title.
    assertNull(title());
    info.finish();
    // The main screen is paused and resumed after App Info finishes, before the menu is opened
    // again.
    screen.pause().resume();
    menu();
    choose("Exit Power Mode");
    // Exit removes the bubble and deactivates the SDK, while the host activity keeps running.
    assertNull(main.findViewById(R.id.abbi_power_mode_bubble));
    assertFalse(SdkStatus.getInstance().isActive());
    assertFalse(main.isFinishing());
  }

  @Test
  public void appInfoSendsTheLogAndSyncsTheAppWithATryAgain() throws Exception {
    enter();
    choose("App Info");
    WMPromotionsActivity info = next(WMPromotionsActivity.class);
    // A line is written to the log file first, so the upload has content.
    Files.write(new File(info.getFilesDir(), "WMLogger.txt").toPath(), "a logged line\n".getBytes());
    until(() -> info.findViewById(R.id.abbi_walk_power_mode_send_logs_button) != null);
    info.findViewById(R.id.abbi_walk_power_mode_send_logs_button).performClick();
    until(() -> received("private/apps/cyvitia-storage/logs").size() == 1);
    JSONObject log = (JSONObject) received("private/apps/cyvitia-storage/logs").get(0);
    // The upload carries the session token as its auth parameter.
    assertEquals("token-1", log.getJSONObject("params").getString("auth"));
    until(() -> "Logs file was sent successfully".equals(ShadowToast.getTextOfLatestToast()));

    // The icon route fails once with 500. The first sync shows the error dialog, and the positive
    // button retries it successfully.
    data("answers/private_apps_storage-cleaner-android_icon.json", "{'status':500,'times':1,'body':{}}");
    info.findViewById(R.id.abbi_walk_power_mode_sync_button).performClick();
    until(() -> "Oops! something went wrong.".equals(title()));
    assertEquals("Cancel", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    until(() -> shows(dialog().getWindow().getDecorView(), "App successfully integrated"));
    JSONObject sync = (JSONObject) received("private/apps/storage-cleaner-android/icon").get(0);
    assertTrue(sync.getJSONObject("params").has("fonts"));
    until(() -> !dialog().isShowing());
  }

  @Test
  public void aStoredSessionIsCheckedAndALoginRefusalTellsWhy() throws Exception {
    console();
    // The auth route is set to fail once; the stored token-1 session is checked through whoAmI and
    // reaches the menu without a login.
    data("answers/auth.json", "{'status':500,'times':1,'body':{}}");
    backend.release();
    KeyValueStore.getInstance().put("WalkMeUser", "POWER_MODE_SESSION", "{\"token\":\"token-1\"}");
    gesture();
    menu();
    assertTrue(backend.requests().contains("GET private/whoAmI/token-1"));
    choose("Exit Power Mode");

    // A stale token brings up the login dialog. Auth still fails, so the login reports a
    // connection failure, and the negative button leaves power mode off.
    KeyValueStore.getInstance().put("WalkMeUser", "POWER_MODE_SESSION", "{\"token\":\"stale\"}");
    gesture();
    until(() -> "Power Mode".equals(title()));
    login("editor@cyvitia.test", "secret");
    until(() -> "connection failed please try again".equals(String.valueOf(org.robolectric.Shadows.shadowOf(dialog()).getMessage())));
    dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    until(() -> !SdkStatus.getInstance().isActive());

    // A valid session together with a stored simulate list makes entering go straight to the
    // Simulating dialog.
    KeyValueStore.getInstance().put("WalkMeUser", "POWER_MODE_SESSION", "{\"token\":\"token-1\"}");
    KeyValueStore.getInstance().put("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS", "101,");
    gesture();
    until(() -> "Simulating".equals(title()));
  }
}
