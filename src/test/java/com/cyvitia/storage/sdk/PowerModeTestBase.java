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
import android.widget.ListView;
import android.widget.TextView;

import com.cyvitia.storage.activities.main_activity.MainActivity;
import com.cyvitia.storage.host.SdkHostApp;

import abbi.io.abbisdk.PointSelectorView;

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
  ActivityController<? extends Activity> list;
  Activity main;

  /** The console user and the app's captured elements, screens and goals. */
  static void console() throws Exception {
    if (!new java.io.File(data, "apps.json").exists()) app("");
    data("power/users.json", "[{'email':'editor@cyvitia.test','password':'secret',"
        + "'session':{'token':'token-1','app_id':'cyvitia-storage','app_key':'storage-cleaner-android'}}]");
    data("power/segmentations.json", "{'elements':{'1':{'id':'1','name':'Scan button','screen':{'name':'" + MAIN
        + "'},'data':{'id':'scanBtn'}}},'views':[{'id':'s1','name':'" + MAIN + "'}],"
        + "'goals':[{'id':'7','name':'cleaned','type':'event','enabled':'true'}]}");
  }

  static final String MAIN = MainActivity.class.getName();

  /**
   * A walkthrough on the main screen whose steps point at the views with these ids, each with a
   * tooltip "Look at ID" and going on when its view is tapped.
   */
  static String tour(long id, String name, String... targets) {
    StringBuilder steps = new StringBuilder();
    for (String target : targets) {
      steps.append(steps.length() == 0 ? "" : ",").append("{'view_id':'1','filter_view':'").append(MAIN)
          .append("','elementid':1,'elements':{'1':{'data':{'id':'").append(target).append("'},'label':'").append(target)
          .append("','cta':'abbi://wt/step','cta_id':1}},'components':{'0':{'type':'tooltip','canvasid':0}},")
          .append("'canvas':{'0':{'style':{},'widgets':{'0':{'type':'text','key':'text','text':'Look at ").append(target)
          .append("','value':'Look at ").append(target).append("'}}}}}");
    }
    return ("{'_id':" + id + ",'name':'" + name + "','type':3,'version':1,'steps':[" + steps + "]}").replace('\'', '"');
  }

  /** Walkthroughs on the main screen: one whose steps are there, one whose step is not. */
  static void walkthroughs() throws Exception {
    data("promotions/104.json", tour(104, "Scan tour", "logoImg", "scanBtn"));
    data("promotions/105.json", tour(105, "Lost tour", "gone"));
  }

  /** Types the name into the dialog's field and saves. */
  static void save(String name) {
    ((EditText) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0)).setText(name);
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  /** Chooses the row with that label in a power-mode list screen. */
  static void pick(Activity list, String label) {
    View page = ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
    ListView rows = (ListView) (page instanceof ListView ? page : ((ViewGroup) page).getChildAt(0));
    for (int i = 0; i < rows.getCount(); i++) {
      if (label.equals(rows.getItemAtPosition(i))) {
        rows.performItemClick(null, i, i);
        return;
      }
    }
    throw new AssertionError("no row " + label);
  }

  /** Back from the list screen: the main screen is in front again and the list goes. */
  void back() {
    list.get().finish();
    list.pause();
    screen.pause().resume();
    list.stop().destroy();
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
    menu();
  }

  /** Waits for power mode's main menu. */
  static void menu() throws Exception {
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

  /** The text view shown with that text in the view tree, or null. */
  static View find(View view, String text) {
    if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) return view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  /** Waits for the capture layer to be laid out on the main screen. */
  void capturing() throws Exception {
    until(() -> {
      View layer = ((ViewGroup) main.getWindow().getDecorView()).getChildAt(1);
      return layer instanceof ViewGroup && ((ViewGroup) layer).getChildAt(0) instanceof PointSelectorView && layer.getWidth() > 0;
    });
  }

  static boolean shows(View view, String text) {
    return find(view, text) != null;
  }

  /** Opens the activity the app was last asked to start. */
  <T extends Activity> T next(Class<T> type) throws Exception {
    until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    list = controller;
    return controller.get();
  }
}
