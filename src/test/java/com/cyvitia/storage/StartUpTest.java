/*
 * Robolectric tests of start-up. PreSplash starts SplashActivity and finishes, and the splash
 * shows the version and, after a wait, asks for storage through Dexter's activity. A grant leads
 * to MainActivity. A denial shows a dialog that either asks again or finishes the splash. A splash
 * closed early starts nothing. startToPermissionRequest() must run before answer(), which plays
 * Dexter's part.
 */
package com.cyvitia.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.cyvitia.storage.activities.main_activity.MainActivity;
import com.cyvitia.storage.activities.pre_splash.PreSplash;
import com.cyvitia.storage.activities.splash_activity.SplashActivity;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

/** Start-up: launcher, splash, the storage permission through Dexter, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

  /**
   * The splash under test, kept so each test can check whether it has finished.
   */
  private Activity splash;

  private void startToPermissionRequest() {
    Activity pre = Robolectric.buildActivity(PreSplash.class).setup().get();
    Intent toSplash = shadowOf(pre).getNextStartedActivity();
    assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());
    assertTrue(pre.isFinishing());
    splash = Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get();
    assertEquals("1.0.4", ((TextView) splash.findViewById(R.id.version)).getText().toString());
    // By the time the splash is set up, the application has created its installed-app tracker.
    assertNotNull(App.getInstance().getInstalledAppTracker());
  }

  private void answer(boolean grant) {
    // Moves the clock 1100 ms ahead so the splash's delayed request runs and starts Dexter's
    // activity.
    idle(1100);
    Intent toDexter = nextScreen();
    assertEquals(DexterActivity.class.getName(), toDexter.getComponent().getClassName());
    // The controller is kept so the Dexter activity can be torn down once it finishes.
    ActivityController<DexterActivity> controller = Robolectric.buildActivity(DexterActivity.class, toDexter).setup();
    Activity dexter = controller.get();
    idle(100);
    // Robolectric records the requestPermissions call instead of showing a system dialog.
    ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
    assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
    // One result per requested permission, all granted or all denied.
    int[] results = new int[request.requestedPermissions.length];
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // Granting in the shadow too keeps later permission checks in line with the results passed
    // below.
    if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    idle(100);
    // Closing a finished Dexter activity lets the next round start a fresh one.
    if (dexter.isFinishing()) controller.pause().stop().destroy();
  }

  /** The next activity started, past the permission requests that are recorded as intents too. */
  private static Intent nextScreen() {
    Intent next;
    // The loop expects a screen intent to follow. A null from an empty queue would throw on
    // getComponent().
    do {
      next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    } while (next.getComponent() == null);
    return next;
  }

  private static void idle(long ms) {
    // idleFor advances the looper's clock and runs every task due within that time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void grantedStorageOpensMainScreen() {
    startToPermissionRequest();
    answer(true);
    // After the grant the next screen is MainActivity, and the splash closes.
    Intent toMain = nextScreen();
    assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
    assertTrue(splash.isFinishing());
  }

  @Test
  public void deniedStorageExplainsThenAsksAgainOrFinishes() {
    startToPermissionRequest();
    answer(false);
    // After a denial the splash stays open behind an explaining dialog.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertFalse(splash.isFinishing());
    // The positive button asks again, so a second Dexter round follows.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    answer(false);
    // The negative button ends start-up, and idle(0) runs any work that click posted before the
    // check.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle(0);
    assertTrue(splash.isFinishing());
  }

  @Test
  public void splashClosedEarlyGoesNoFurther() {
    // Closed before the push token arrives, and closed during the wait before the request.
    Robolectric.buildActivity(SplashActivity.class).create().destroy();
    // The first splash is closed right after create, and this one during its wait before the
    // request.
    Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
    idle(1100);
    // Even past the delay nothing was started, so neither closed splash reached Dexter.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }
}
