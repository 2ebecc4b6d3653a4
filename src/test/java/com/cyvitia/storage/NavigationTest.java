/*
 * Robolectric tests of MainActivity's navigation. With no stored firstTimeScan flag, the activity
 * opens the start screen and hides the bottom bar. With the flag set to false, it opens Home, the
 * bar switches screens, and back finishes the activity. shown() settles pending fragment
 * transactions before reading R.id.root.
 */
package com.cyvitia.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.cyvitia.storage.activities.main_activity.MainActivity;
import com.cyvitia.storage.fragments.dashboard_fragment.AppsFragment;
import com.cyvitia.storage.fragments.home_fragment.HomeFragment;
import com.cyvitia.storage.fragments.start_cleaner_fragment.StartCleanerFragment;
import com.cyvitia.storage.util.prefs.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main activity's first screen, the bottom bar and back. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

  private static Fragment shown(MainActivity activity) {
    // Fragment commits run later on the main looper. Without idling, findFragmentById could return
    // the previous fragment.
    shadowOf(Looper.getMainLooper()).idle();
    return activity.getSupportFragmentManager().findFragmentById(R.id.root);
  }

  @Test
  public void firstRunShowsStartScreenWithoutBottomBar() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(shown(activity) instanceof StartCleanerFragment);
    assertEquals(View.GONE, activity.findViewById(R.id.navigationBar).getVisibility());
  }

  @Test
  public void bottomBarSwitchesScreensAndBackFinishes() {
    // Stored before the activity is built, so the activity starts on Home instead of the start
    // screen.
    Prefs.putBoolean("firstTimeScan", false);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(shown(activity) instanceof HomeFragment);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.navigationBar).getVisibility());

    // navigation_media opens the apps screen, and navigation_storage brings back Home.
    activity.findViewById(R.id.navigation_media).performClick();
    assertTrue(shown(activity) instanceof AppsFragment);
    activity.findViewById(R.id.navigation_storage).performClick();
    assertTrue(shown(activity) instanceof HomeFragment);

    // Back from Home finishes the activity instead of popping to an earlier screen.
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
