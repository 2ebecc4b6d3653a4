/*
 * Robolectric tests of the Home screen on a prepared device. openHome() adds a primary volume, one
 * installed app, memory totals and three files. It then stores firstTimeScan as false so
 * MainActivity opens on Home. Size labels fill in after start, so each test waits for them before
 * checking the breakdown, the junk-cleaner button or the memory clean.
 */
package com.cyvitia.storage.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cyvitia.storage.App;
import com.cyvitia.storage.R;
import com.cyvitia.storage.activities.main_activity.MainActivity;
import com.cyvitia.storage.fragments.storage_fragment.StorageFragment;
import com.cyvitia.storage.host.Phone;
import com.cyvitia.storage.host.Waits;
import com.cyvitia.storage.util.prefs.Prefs;
import com.github.mikephil.charting.charts.PieChart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Home screen as the app opens it after a first run. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

  private MainActivity activity;

  @Before
  public void openHome() throws Exception {
    Phone.addPrimaryVolume();
    Phone.installApp("com.example.notes", "Notes", 1000, 200, 30);
    // 4L << 30 is 4 GiB and 3L << 29 is 1.5 GiB. The pie below shows them as 4 - 1.5 = 2.5 used
    // and 1.5 free.
    Phone.setMemory(4L << 30, 3L << 29);
    Phone.file("DCIM/Camera/a.jpg", 2048);
    Phone.file("Music/song.mp3", 1024);
    Phone.file("Android/data/com.example.notes/files/cache.bin", 70);
    // Without this flag the activity would open the start screen instead of Home.
    Prefs.putBoolean("firstTimeScan", false);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  @Test
  public void showsStorageBreakdownAndOpensJunkCleaner() {
    // The labels stay empty until the scan has filled them, so the test waits before reading them.
    Waits.until(() -> text(R.id.imagesSize).length() > 0);
    // The 2048-byte photo shows as 2048 / 1024 = "2.0 KB", and the 1024-byte song as "1.0 KB".
    assertEquals("2.0 KB", text(R.id.imagesSize));
    assertEquals("1.0 KB", text(R.id.musicSize));
    assertEquals("1.2 KB", text(R.id.appsSize));
    assertEquals(1, ((RecyclerView) activity.findViewById(R.id.memoryRecView)).getAdapter().getItemCount());

    // btnStorage swaps the root fragment for the junk cleaner.
    activity.findViewById(R.id.btnStorage).performClick();
    Waits.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.root) instanceof StorageFragment);
  }

  @Test
  public void memoryCleanStopsMarkedAppsAndDrawsRamPie() {
    Waits.until(() -> text(R.id.imagesSize).length() > 0);
    activity.findViewById(R.id.btnMemory).performClick();
    ActivityManager am = activity.getSystemService(ActivityManager.class);
    // The clean stops the app by killing its background processes, which the shadow records by
    // package.
    Waits.until(() -> "com.example.notes".equals(shadowOf(am).getBackgroundPackage()));
    // The running-apps list empties once the clean has finished.
    Waits.until(() -> App.getInstance().getRunningApps().isEmpty());
    PieChart pie = (PieChart) activity.findViewById(R.id.pieChart);
    // Entry 0 is used memory and entry 1 is free memory, both in GiB.
    assertEquals(2.5f, pie.getData().getDataSet().getYVals().get(0).getVal(), 0.01f);
    assertEquals(1.5f, pie.getData().getDataSet().getYVals().get(1).getVal(), 0.01f);
  }
}
