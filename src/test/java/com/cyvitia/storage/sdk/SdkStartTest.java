/*
 * Checks one app start end to end: the definition is fetched, applied and cached. Managed app
 * restrictions then add an organisation to goals and user attributes, and a disabled flag keeps a
 * later start from fetching.
 */
package com.cyvitia.storage.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.ActivityState;
import abbi.io.abbisdk.SecureStorage;

import android.app.Application;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** App.onCreate starts the SDK, which loads, applies and caches the app definition. */
public class SdkStartTest extends SdkTestBase {

  @Test
  public void appStartLoadsAndCachesTheDefinitionAndHonoursRestrictions() throws Exception {
    app("");
    backend.release();
    until(() -> SecureStorage.getInstance().getJson("APP_DEF") != null);
    assertTrue(ActivityState.getInstance().getAppDefinition().isEnabled());
    assertTrue(backend.requests().contains("GET apps"));

    Application app = RuntimeEnvironment.getApplication();
    RestrictionsManager restrictions = (RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE);
    // The managed restrictions are set before ABBI.start runs again, so the new start reads the
    // organisation.
    Bundle managed = new Bundle();
    managed.putString("wmSDKOrg", "acme");
    shadowOf(restrictions).setApplicationRestrictions(managed);
    ABBI.start("cyvitia-storage", "storage-cleaner-android", app);
    ABBI.sendGoal("org-check", null);
    until(() -> event("goal") != null);
    assertEquals("acme", event("goal").getString("org"));
    assertEquals("acme", ActivityState.getInstance().getUserData().getAttributes().get("wmSDKOrg"));

    managed.putBoolean("wmSDKDisabled", true);
    shadowOf(restrictions).setApplicationRestrictions(managed);
    // The log is cleared so that an absent GET apps refers to this start only; the half-second
    // sleep gives such a request time to appear.
    backend.forget();
    app.onCreate();
    Thread.sleep(500);
    assertFalse(backend.requests().contains("GET apps"));
  }
}
