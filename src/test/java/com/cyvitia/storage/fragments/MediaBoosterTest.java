/*
 * Drives MainActivity under Robolectric through the media screens: a fixed set of files is written
 * to the shared volume, the media tab is opened, and each test reads and clicks RecyclerView rows
 * by their name and size texts. The row helpers idle the main looper before reading, since adapter
 * updates are posted to it, and Waits.until polls for results that come from background work.
 * Sizes in the asserts follow from the byte counts written in openMedia; as the asserts show, they
 * read in B below 1024 and in KB with one decimal above.
 */
package com.cyvitia.storage.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cyvitia.storage.R;
import com.cyvitia.storage.activities.main_activity.MainActivity;
import com.cyvitia.storage.fragments.media_fragment.MediaFragment;
import com.cyvitia.storage.fragments.sub_categories_fragment.SubCategoriesFragment;
import com.cyvitia.storage.host.Phone;
import com.cyvitia.storage.host.Waits;
import com.cyvitia.storage.scan.internal.AppsCollector;
import com.cyvitia.storage.util.prefs.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The media booster: category grid, sub-categories and the media files screen. */
@RunWith(RobolectricTestRunner.class)
public class MediaBoosterTest {

  /**
   * Kept so subCategoriesComeBackFromSavedState can save the state of the activity built in
   * openMedia.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  /**
   * Kept to check on disk which of the two DCIM files a delete removed.
   */
  private File big;
  private File small;

  @Before
  public void openMedia() throws Exception {
    // Every file is written before the activity is built, so all of them exist by the time the
    // media tab is clicked at the end of this method.
    Phone.addPrimaryVolume();
    big = Phone.file("DCIM/Camera/big.jpg", 3000);
    small = Phone.file("DCIM/Camera/deep/small.jpg", 1000);
    // t.jpg and n.png are the two image files the scan must leave out: counted, Images would be
    // 4750 B instead of 4200 B (4.1 KB).
    Phone.file("DCIM/.thumbnails/t.jpg", 500);
    Phone.file("Pictures/Screenshots/s.png", 200);
    Phone.file("Pictures/Screenshots/nested/n.png", 50);
    Phone.file("Movies/m.mkv", 700);
    Phone.file("Music/a.mp3", 400);
    // Counted under Music: a.mp3's 400 bytes plus this 30 give the grid's Music 430 B.
    Phone.file("Ringtones/r.ogg", 30);
    // The only file under Downloads, hence Downloads 600 B.
    Phone.file("Download/setup.apk", 600);
    // Stored before setup so the value is already in place when MainActivity starts.
    Prefs.putBoolean("firstTimeScan", false);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    activity.findViewById(R.id.navigation_media).performClick();
  }

  /**
   * The fragment now in the R.id.root container, used to tell which screen a click opened.
   */
  private Fragment shown() {
    return activity.getSupportFragmentManager().findFragmentById(R.id.root);
  }

  /** The name and size texts of the list's rows. */
  private List<String> rows(int listId) {
    // Only attached children are read, so rows are those laid out on screen, not every adapter
    // item.
    shadowOf(Looper.getMainLooper()).idle();
    List<String> rows = new ArrayList<>();
    RecyclerView list = (RecyclerView) activity.findViewById(listId);
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      rows.add(((TextView) row.findViewById(R.id.itemName)).getText() + " "
          + ((TextView) row.findViewById(R.id.itemSize)).getText());
    }
    return rows;
  }

  private List<Boolean> checked() {
    shadowOf(Looper.getMainLooper()).idle();
    List<Boolean> checked = new ArrayList<>();
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recMedia);
    for (int i = 0; i < list.getChildCount(); i++) {
      checked.add(((ToggleButton) list.getChildAt(i).findViewById(R.id.checkBox)).isChecked());
    }
    return checked;
  }

  /**
   * Matches the name text exactly and clicks the first such row, then idles the main looper so the
   * screen it opens is in place.
   */
  private void clickRow(int listId, String name) {
    RecyclerView list = (RecyclerView) activity.findViewById(listId);
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      if (((TextView) row.findViewById(R.id.itemName)).getText().toString().equals(name)) {
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return;
      }
    }
    // No shown row has that name, so the test fails here instead of clicking nothing.
    throw new AssertionError("no row " + name);
  }

  private void waitForGrid() {
    // Passes once the grid exists and has at least one row; until then the scan is still running.
    Waits.until(() -> activity.findViewById(R.id.appsList) != null
        && ((RecyclerView) activity.findViewById(R.id.appsList)).getChildCount() > 0);
  }

  @Test
  public void gridShowsCategoriesAndKeepsTheScan() {
    // Images 4.1 KB is 3000 + 1000 + 200 = 4200 bytes over 1024.
    waitForGrid();
    // DCIM is walked whole but its thumbnails are skipped; Screenshots one level deep only.
    assertEquals(List.of("Images 4.1 KB", "Videos 700 B", "Music 430 B", "Downloads 600 B"), rows(R.id.appsList));
    // A second visit scans the media again from the stored storage report, not the storage.
    AppsCollector report = activity.getPresenter().getAppsCollector();
    activity.findViewById(R.id.navigation_storage).performClick();
    activity.findViewById(R.id.navigation_media).performClick();
    waitForGrid();
    // assertSame needs the very same collector instance after leaving the tab and coming back, not
    // an equal one.
    assertSame(report, activity.getPresenter().getAppsCollector());
  }

  @Test
  public void folderFilesSortSelectAndDeleteOnce() {
    waitForGrid();
    clickRow(R.id.appsList, "Images");
    assertTrue(shown() instanceof SubCategoriesFragment);
    // DCIM 3.9 KB is 3000 + 1000 = 4000 bytes, so small.jpg in DCIM/Camera/deep is counted.
    assertEquals(List.of("DCIM 3.9 KB", "Screenshots 200 B"), rows(R.id.appsList));
    clickRow(R.id.appsList, "DCIM");
    assertTrue(shown() instanceof MediaFragment);

    MediaFragment media = (MediaFragment) shown();
    activity.findViewById(R.id.speedDial).performClick();
    // Sorting by size puts the largest first: big.jpg (3000 bytes, 2.9 KB) before small.jpg.
    activity.findViewById(R.id.fab_sort_size).performClick();
    Waits.until(() -> rows(R.id.recMedia).equals(List.of("big.jpg 2.9 KB", "small.jpg 1000 B")));

    // Select all and unselect all, then the big file's check box and delete.
    activity.findViewById(R.id.speedDial).performClick();
    // The same button toggles: the first press checks every row and the second, with the speed
    // dial opened again, clears them all.
    activity.findViewById(R.id.fab_select_unselect).performClick();
    Waits.until(() -> checked().equals(List.of(true, true)));
    activity.findViewById(R.id.speedDial).performClick();
    activity.findViewById(R.id.fab_select_unselect).performClick();
    Waits.until(() -> checked().equals(List.of(false, false)));
    ((RecyclerView) activity.findViewById(R.id.recMedia)).getChildAt(0).findViewById(R.id.checkBox).performClick();
    // After the size sort row 0 is big.jpg, so only that file is checked when delete is pressed.
    activity.findViewById(R.id.delete).performClick();
    Waits.until(() -> rows(R.id.recMedia).equals(List.of("small.jpg 1000 B")));
    assertFalse(big.exists());
    assertTrue(small.exists());

    activity.onBackPressed();
    // Going back shows the DCIM total recomputed without the deleted 3000 bytes.
    assertEquals(List.of("DCIM 1000 B", "Screenshots 200 B"), rows(R.id.appsList));
    activity.onBackPressed();
    // Images 1.2 KB is 1000 + 200 = 1200 bytes over 1024.
    assertEquals("Images 1.2 KB", rows(R.id.appsList).get(0));
  }

  @Test
  public void fileCheckedBeforeSortIsTheOneDeleted() {
    waitForGrid();
    clickRow(R.id.appsList, "Images");
    clickRow(R.id.appsList, "DCIM");
    // The first row's file is made the older one, so sorting by date moves it down.
    File first = rows(R.id.recMedia).get(0).startsWith("big") ? big : small;
    File other = first == big ? small : big;
    // The smaller timestamp makes this file the older one.
    first.setLastModified(1000000000000L);
    other.setLastModified(1500000000000L);
    ((RecyclerView) activity.findViewById(R.id.recMedia)).getChildAt(0).findViewById(R.id.checkBox).performClick();
    activity.findViewById(R.id.speedDial).performClick();
    activity.findViewById(R.id.fab_sort_date).performClick();
    // Waiting for the checked file at row 1 means the date sort puts newer files first.
    Waits.until(() -> rows(R.id.recMedia).get(1).startsWith(first.getName()));
    // Deleting after the reorder shows that the check travels with the file, not with row 0.
    activity.findViewById(R.id.delete).performClick();
    Waits.until(() -> rows(R.id.recMedia).size() == 1);
    assertTrue(rows(R.id.recMedia).get(0).startsWith(other.getName()));
    assertFalse(first.exists());
    assertTrue(other.exists());
  }

  @Test
  public void subCategoriesComeBackFromSavedState() {
    waitForGrid();
    clickRow(R.id.appsList, "Images");
    // The state goes through a parcel, as when the system restores the app after ending it.
    Bundle state = new Bundle();
    // Saved while the Images sub-categories screen is shown.
    controller.saveInstanceState(state);
    Parcel parcel = Parcel.obtain();
    parcel.writeBundle(state);
    parcel.setDataPosition(0);
    // The test's class loader lets the bundle's Parcelable entries be read back.
    Bundle restored = parcel.readBundle(getClass().getClassLoader());
    // The field now points at the new activity, so rows() searches its views, not the old
    // activity's.
    activity = Robolectric.buildActivity(MainActivity.class).setup(restored).get();
    assertEquals(List.of("DCIM 3.9 KB", "Screenshots 200 B"), rows(R.id.appsList));
  }
}
