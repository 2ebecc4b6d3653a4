package com.cyvitia.storage.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cyvitia.storage.activities.main_activity.MainActivity;
import com.cyvitia.storage.host.SdkHostApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Power mode as its user meets it: the app's main screen, the gesture, the console login and the
 * dialogs power mode shows, against the backend stand-in.
 */
public abstract class PowerModeTestBase extends SdkTestBase {

  ActivityController<MainActivity> screen;
  Activity main;

  /** The console user and the app's captured elements, screens and goals. */
  static void console() throws Exception {
    app("");
    data("power/users.json", "[{'email':'editor@cyvitia.test','password':'secret',"
        + "'session':{'token':'token-1','app_id':'cyvitia-storage','app_key':'storage-cleaner-android'}}]");
    data("power/segmentations.json", "{'elements':{'1':{'id':'1','name':'Scan button','screen':{'name':"
        + "'com.cyvitia.storage.activities.main_activity.MainActivity'},'data':{'id':'scanBtn'}}},"
        + "'views':[{'id':'s1','name':'com.cyvitia.storage.activities.main_activity.MainActivity','data':''}],"
        + "'goals':[{'id':'7','name':'cleaned','type':'event','enabled':'true'}]}");
  }

  /** Opens the main screen and makes the power-mode gesture on it. */
  void gesture() throws Exception {
    if (main == null) {
      screen = Robolectric.buildActivity(MainActivity.class).setup();
      main = screen.get();
    }
    SdkHostApp.powerModeGesture(main);
    until(() -> dialog() != null && dialog().isShowing());
  }

  /** Enters power mode and logs in: the main menu is up. */
  void enter() throws Exception {
    console();
    backend.release();
    gesture();
    login("editor@cyvitia.test", "secret");
    until(() -> "What would you like to do?".equals(title()));
  }

  void login(String email, String password) {
    LinearLayout form = (LinearLayout) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
    ((EditText) form.getChildAt(0)).setText(email);
    ((EditText) form.getChildAt(1)).setText(password);
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  static AlertDialog dialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static String title() {
    AlertDialog dialog = dialog();
    return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
  }

  /** Chooses the item of the dialog's list with that text. */
  static void choose(String item) {
    ListAdapter items = dialog().getListView().getAdapter();
    for (int i = 0; i < items.getCount(); i++) {
      if (item.equals(items.getItem(i).toString())) {
        dialog().getListView().performItemClick(null, i, i);
        return;
      }
    }
    throw new AssertionError("no item " + item);
  }

  /** Whether the view tree shows a text view with that text. */
  static boolean shows(View view, String text) {
    if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return true;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
      }
    }
    return false;
  }

  /** Opens the activity the app was last asked to start. */
  static <T extends Activity> T next(Class<T> type) {
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup().get();
  }
}
