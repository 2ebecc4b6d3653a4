/*
 * Robolectric tests of the first-run start screen and the junk cleaner it opens. layOutPhone()
 * installs one app and writes a log, a thumbnail in a hidden folder and app data. No firstTimeScan
 * flag is set, so each activity opens on the start screen. The tests scan, take the usage-access
 * request through its dialog and the settings screen, then check the cleaner's rows, the size on
 * the clean button and which files cleaning removes.
 */
package com.cyvitia.storage.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.cyvitia.storage.R;
import com.cyvitia.storage.activities.main_activity.MainActivity;
import com.cyvitia.storage.dialogs.ExplainPermissionDialog;
import com.cyvitia.storage.dialogs.RequestPermissionDialog;
import com.cyvitia.storage.fragments.storage_fragment.StorageFragment;
import com.cyvitia.storage.host.Phone;
import com.cyvitia.storage.host.Waits;
import com.cyvitia.storage.util.prefs.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The first-run start screen, usage access, and the junk cleaner it opens. */
@RunWith(RobolectricTestRunner.class)
public class JunkCleanerTest {

  private MainActivity activity;
  private File log;
  private File thumbnail;
  private File appData;

  @Before
  public void layOutPhone() throws Exception {
    Phone.addPrimaryVolume();
    Phone.installApp("com.example.notes", "Notes", 1000, 200, 30);
    // The files are kept to check afterwards which ones cleaning deleted.
    log = Phone.file("Documents/app.log", 900);
    thumbnail = Phone.file("DCIM/.thumbnails/t1.jpg", 100);
    appData = Phone.file("Android/data/com.example.notes/files/cache.bin", 7000);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private void scan() {
    activity.findViewById(R.id.scanBtn).performClick();
  }

  private boolean cleanerShown() {
    return activity.getSupportFragmentManager().findFragmentById(R.id.root) instanceof StorageFragment;
  }

  private String cleanLabel() {
    // Idles the main looper first so a pending label update is applied before the label is read.
    shadowOf(Looper.getMainLooper()).idle();
    return ((Button) activity.findViewById(R.id.btnClean)).getText().toString();
  }

  /** Scan, confirm the request, and come back from the usage-access settings. */
  private void askForUsageAccess(boolean granted) {
    scan();
    Dialog ask = ShadowDialog.getLatestDialog();
    assertTrue(ask instanceof RequestPermissionDialog);
    // Confirming opens the system usage-access settings for a result.
    ask.findViewById(R.id.btnConfirm).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());
    // Access is changed while the user is in settings, and the result comes back as canceled. The
    // app must therefore check the permission itself rather than rely on the result code.
    Phone.setUsageAccess(granted);
    shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
  }

  @Test
  public void scanAsksForUsageAccessThenOpensCleaner() {
    Phone.setUsageAccess(false);
    askForUsageAccess(false);
    // Without access the app explains why it needs it and stays on the start screen.
    assertTrue(ShadowDialog.getLatestDialog() instanceof ExplainPermissionDialog);
    assertFalse(cleanerShown());

    // With access granted there, the cleaner opens and the next start goes to Home.
    askForUsageAccess(true);
    Waits.until(this::cleanerShown);
    // A first scan that reaches the cleaner stores firstTimeScan as false.
    assertFalse(Prefs.getBoolean("firstTimeScan", true));
  }

  @Test
  public void cleanerListsJunkAndAppsAndCleansWhatIsChecked() {
    Phone.setUsageAccess(true);
    scan();
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.listOfApps);
    // Two rows are expected: the junk group and the installed app.
    Waits.until(() -> cleanerShown() && list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
    // Junk is preselected; the app row is not.
    assertEquals("Clean 1000 B", cleanLabel());

    // The preselected junk is the 900-byte log plus the 100-byte thumbnail. Select all adds the
    // app row, and 8000 / 1024 gives "7.8 KB", so that row counts 7000 bytes.
    activity.findViewById(R.id.selectAll).performClick();
    assertEquals("Clean 7.8 KB", cleanLabel());
    // A second press clears every row, leaving 0 B and dimming the button to half opacity.
    activity.findViewById(R.id.selectAll).performClick();
    assertEquals("Clean 0 B", cleanLabel());
    assertEquals(0.5f, activity.findViewById(R.id.btnClean).getAlpha(), 0.01f);

    // A row's check box: the junk row only.
    list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkBox).performClick();
    // Checking the first row alone brings back the junk's 1000 bytes.
    assertEquals("Clean 1000 B", cleanLabel());

    // Cleaning deletes the checked junk files but leaves the unchecked app's data.
    activity.findViewById(R.id.btnClean).performClick();
    Waits.until(() -> !log.exists());
    assertFalse(thumbnail.exists());
    assertTrue(appData.exists());
  }
}
