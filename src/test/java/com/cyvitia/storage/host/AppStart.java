/*
 * Runs the app's launcher activity under Robolectric and replays a list of actions passed on the
 * command line, printing the view tree after each action that changes it. main puts the actions in
 * a system property, starts any campaign backend and runs start through JUnitCore; start lays out
 * the phone from the leading setup actions, opens the launcher and hands every other action to
 * act. After each action, idle lets time pass and follow keeps a stack of activity controllers in
 * step with what the app started or finished, plus a list of outside screens that back dismisses.
 * find, windows and tree read the shown windows from WindowManagerGlobal.
 */
package com.cyvitia.storage.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.EventBus;
import abbi.io.abbisdk.PromotionRegistry;
import abbi.io.abbisdk.model.WMPromotionObject;
import backend.CampaignBackend;

/**
 * The host's part: starts the app as Android would, under Robolectric, from the manifest's
 * launcher activity, follows the activities it starts and acts as a person would. Each argument
 * holds actions separated by ';' (see README). Not a test: its name keeps it out of surefire.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SdkHostApp.class)
public class AppStart {
  /** Handed through a system property: the test runs in Robolectric's own class loader. */
  private static final String ACTIONS = "appstart.actions";

  /**
   * Trimmed, non-empty actions in order; start fills it from the system property.
   */
  private final List<String> actions = new ArrayList<>();

  /**
   * Activity controllers with the bottom first; top() is the last one, open pushes and follow
   * removes finished ones.
   */
  private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
  /**
   * Started intents that no activity class of the app answers, last one on top; while any remains
   * the top activity stays stopped, and back closes these first.
   */
  private final List<Intent> outside = new ArrayList<>();
  /**
   * Requests already answered, so a second grant or deny goes to an earlier activity's request or
   * fails.
   */
  private final Set<Object> answered = new HashSet<>();
  /**
   * The last tree printed, so printTree prints only when the screen changed.
   */
  private String lastTree = "";
  /**
   * Keeps the finished message to a single print.
   */
  private boolean finished;

  public static void main(String[] args) throws IOException {
    System.setProperty(ACTIONS, String.join(";", args));
    // Backends start here, before JUnitCore runs, so sdk.server is set before the app is created.
    pointSdk(String.join(";", args));
    String arch = System.getProperty("os.arch");
    // Native graphics are turned on only on Linux with amd64 or x86_64; elsewhere the shot action
    // prints a notice and draws nothing.
    boolean nativeGraphics = System.getProperty("os.name").startsWith("Linux")
        && (arch.equals("amd64") || arch.equals("x86_64"));
    if (nativeGraphics) System.setProperty("robolectric.graphicsMode", "NATIVE");
    Result result = JUnitCore.runClasses(AppStart.class);
    for (Failure failure : result.getFailures()) {
      System.out.println(failure.getTrace());
    }
    // Exit status is 0 only when start passed and 1 otherwise, including when an action threw.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /**
   * The SDK's servers, set before the app starts: sdk:DIR starts the campaign backend stand-in
   * on a free port of 127.0.0.1 with the data in DIR; sdkserver:HOST:PORT uses one that runs.
   */
  private static void pointSdk(String actions) throws IOException {
    for (String action : actions.split(";")) {
      action = action.trim();
      if (action.startsWith("sdk:")) {
        // Each sdk: or sdkserver: action overwrites sdk.server, so the last one in the list wins.
        CampaignBackend backend = new CampaignBackend(new File(action.substring(4)), 0);
        System.setProperty("sdk.server", backend.address());
        System.out.println("== campaign backend on " + backend.address());
      } else if (action.startsWith("sdkserver:")) {
        // substring(10) drops "sdkserver:", leaving HOST:PORT.
        System.setProperty("sdk.server", action.substring(10));
      }
    }
  }

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The volume is added before phone: folders are copied, so external storage is mounted when
    // files land in it.
    Phone.addPrimaryVolume();
    for (String action : System.getProperty(ACTIONS, "").split(";")) {
      if (!action.trim().isEmpty()) actions.add(action.trim());
    }
    // Only leading phone:, sdk and log actions are setup; sdk ones were handled in main and are
    // skipped here. i then points at the first action for the running app, so a later sdk or phone
    // action reaches act and fails as unknown.
    int i = 0;
    while (i < actions.size() && (actions.get(i).startsWith("phone:") || actions.get(i).startsWith("sdk")
        || actions.get(i).equals("log"))) {
      String action = actions.get(i++);
      if (action.startsWith("phone:")) layOutPhone(new File(action.substring(6)));
      if (action.equals("log")) ShadowLog.stream = System.out;
    }
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<?> launcher;
    // Without the launcher class in the build the run ends early, and start still passes.
    try {
      launcher = Class.forName(launch.getComponent().getClassName());
    } catch (ClassNotFoundException e) {
      System.out.println("The launcher activity " + launch.getComponent().getClassName()
          + " is not in the build yet.");
      return;
    }
    printCampaigns();
    System.out.println("== start " + launcher.getName());
    open(launcher, launch);
    // Lets the launch settle before the first tree print.
    idle(300);
    printTree(false);
    // Set only while the actions run; finally clears it even when an action throws.
    SdkHostApp.holdExits(true);
    try {
      for (; i < actions.size(); i++) {
        String action = actions.get(i);
        System.out.println("== " + action);
        act(action);
        idle(300);
        // The tree action forces a print even when nothing changed.
        printTree(action.equals("tree"));
      }
    } finally {
      SdkHostApp.holdExits(false);
    }
  }

  private void act(String action) throws Exception {
    // The name is the text before the first ':' and arg the rest, empty when there is no colon:
    // "type:search=cats" gives name "type" and arg "search=cats".
    String name = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
    String arg = action.substring(name.length() + (action.contains(":") ? 1 : 0));
    switch (name) {
      case "click":
        View view = find(arg);
        // Climbs from the found view to its first clickable ancestor, so a label inside a
        // clickable row clicks the row; a view whose parent is an AdapterView is clicked through
        // that list with its position and id instead.
        while (!view.isClickable() && view.getParent() instanceof View) {
          if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
            return;
          }
          view = (View) view.getParent();
        }
        view.performClick();
        break;
      case "longclick":
        find(arg).performLongClick();
        break;
      // arg is ID=TEXT split at the first '=', so the typed text may itself hold '='.
      case "type":
        ((EditText) find(arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
        break;
      case "back":
        back();
        break;
      case "grant":
      case "deny":
        answerPermissions(name.equals("grant"));
        break;
      case "usage":
        // usage:grant grants access; any other argument revokes it.
        Phone.setUsageAccess(arg.equals("grant"));
        break;
      case "wait":
        // wait:MS lets MS milliseconds pass, and start adds its usual 300 after act returns.
        idle(Long.parseLong(arg));
        break;
      case "tree":
        break;
      case "log":
        ShadowLog.stream = System.out;
        break;
      case "user":
        ABBI.setUserId(arg);
        break;
      case "attr":
        ABBI.setUserAttribute(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        break;
      case "goal":
        ABBI.sendGoal(arg, null);
        break;
      case "flag":
        ABBI.setFlag(Integer.parseInt(arg));
        break;
      case "powermode":
        SdkHostApp.powerModeGesture(top().get());
        break;
      case "tap":
        // tap:X,Y is in dp and is scaled by the screen density for the top activity's content
        // view: at a density of 2, tap:10,20 passes 20,40. Any other argument taps the view find
        // returns.
        if (arg.matches("\\d+,\\d+")) {
          float dp = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
          String[] at = arg.split(",");
          Touch.tap(top().get().findViewById(android.R.id.content), Integer.parseInt(at[0]) * dp, Integer.parseInt(at[1]) * dp);
        } else {
          Touch.tap(find(arg));
        }
        break;
      case "page":
        WebPage.open(top().get(), "http://" + System.getProperty("sdk.server") + "/pages/" + arg);
        break;
      case "trigger":
        // The text before the first space is the first argument and the rest the second; with no
        // space the whole arg is passed alone.
        if (arg.contains(" ")) {
          ABBI.trigger(arg.substring(0, arg.indexOf(' ')), arg.substring(arg.indexOf(' ') + 1));
        } else {
          ABBI.trigger(arg);
        }
        break;
      case "web":
        // Takes the first shown WebView in the last window, loads the URL, then calls its client's
        // onPageFinished directly so the client reacts as though the load finished.
        WebView page = first(windows().get(windows().size() - 1), WebView.class);
        page.loadUrl(arg);
        shadowOf(page).getWebViewClient().onPageFinished(page, arg);
        break;
      case "link":
        // The found view's text must be Spanned and hold at least one ClickableSpan, or this
        // throws; the first span is clicked.
        TextView text = (TextView) find(arg);
        ((android.text.Spanned) text.getText()).getSpans(0, text.length(), android.text.style.ClickableSpan.class)[0]
            .onClick(text);
        break;
      case "touch":
        // touch:X,Y is in raw pixels on the last window, unlike tap, which scales dp.
        Touch.tap(windows().get(windows().size() - 1), Float.parseFloat(arg.split(",")[0]), Float.parseFloat(arg.split(",")[1]));
        break;
      case "shot":
        picture(new File(arg));
        break;
      default:
        // An unknown action throws, which fails start, so main exits with 1.
        throw new IllegalArgumentException("unknown action " + action);
    }
  }

  /** Prints each campaign the SDK shows and what its campaign info listener gets. */
  private void printCampaigns() {
    // The listener reads the promotion id from the event's arguments and looks up its name; an id
    // the registry does not know prints without a name.
    EventBus.getInstance().register((key, args) -> {
      long id = args.getLong("walkme.sdk.PROMOTION_ID");
      WMPromotionObject shown = PromotionRegistry.getInstance().getPromotionById(id);
      System.out.println("== campaign " + id + " shown" + (shown == null ? "" : ": " + shown.getName()));
    }, "walkme.sdk.KEY_SHOUTOUT_STARTED");
    ABBI.setCampaignInfoListener(info -> System.out.println("== campaign info: promotion " + info.getPromotionId()
        + ", last action " + info.getLastCta() + " (cta " + info.getCtaId() + "), session " + info.getSessionId()
        + ", attributes " + info.getStringAttributes() + " " + info.getIntAttributes()));
  }

  /** A finger down and up at x,y of the screen, on the window on top. */
  private static <T extends View> T first(View view, Class<T> type) {
    // Depth-first in child order: the view itself if it has the type and is shown, else the first
    // match below it, else null.
    if (type.isInstance(view) && view.isShown()) return type.cast(view);
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = first(((ViewGroup) view).getChildAt(i), type);
      if (found != null) return found;
    }
    return null;
  }

  /** Files, apps, memory and usage access, from a folder: storage/, apps.txt, memory.txt, usage-access. */
  private void layOutPhone(File dir) throws IOException {
    Path from = new File(dir, "storage").toPath();
    Path to = Environment.getExternalStorageDirectory().toPath();
    // storage/ mirrors external storage, so storage/DCIM/a.jpg becomes DCIM/a.jpg there;
    // Files.walk lists a folder before its contents, so each target folder exists before its files
    // are copied.
    if (Files.isDirectory(from)) {
      try (Stream<Path> files = Files.walk(from)) {
        for (Path file : (Iterable<Path>) files::iterator) {
          Path target = to.resolve(from.relativize(file).toString());
          if (Files.isDirectory(file)) {
            Files.createDirectories(target);
          } else {
            Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
    }
    File apps = new File(dir, "apps.txt");
    if (apps.exists()) {
      for (String line : Files.readAllLines(apps.toPath())) {
        String[] f = line.split(";");
        // Lines read package;label;code;data;cache, sizes in bytes; lines starting with # or with
        // fewer than five fields are skipped.
        if (f.length < 5 || line.startsWith("#")) continue;
        Phone.installApp(f[0], f[1], Long.parseLong(f[2]), Long.parseLong(f[3]), Long.parseLong(f[4]));
      }
    }
    File memory = new File(dir, "memory.txt");
    if (memory.exists()) {
      // memory.txt holds total;available, in bytes.
      String[] f = new String(Files.readAllBytes(memory.toPath())).trim().split(";");
      Phone.setMemory(Long.parseLong(f[0]), Long.parseLong(f[1]));
    }
    // Usage access is always set: granted when the usage-access file exists, revoked otherwise.
    Phone.setUsageAccess(new File(dir, "usage-access").exists());
  }

  private void open(Class<?> cls, Intent intent) {
    if (!stack.isEmpty()) {
      // The current top is paused and stopped before the new activity is built, as when one
      // activity starts another.
      top().pause().stop();
    }
    @SuppressWarnings("unchecked")
    ActivityController<? extends Activity> controller =
        Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup();
    // setup has taken the new activity to resumed; pushing it makes it the top.
    stack.add(controller);
  }

  private ActivityController<? extends Activity> top() {
    return stack.get(stack.size() - 1);
  }

  private void back() {
    // Outside screens close first: the top activity gets RESULT_CANCELED for that intent, as if
    // the person backed out, and is resumed.
    if (!outside.isEmpty()) {
      Intent intent = outside.remove(outside.size() - 1);
      System.out.println("back from " + intent.getAction());
      try {
        // This throws when the intent was not started for a result; then only the resume is done.
        shadowOf(top().get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
      } catch (RuntimeException notForResult) {
        // started without a result request
      }
      top().resume();
      return;
    }
    // Next a showing dialog takes the press, and only then the top activity.
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      dialog.onBackPressed();
      return;
    }
    top().get().onBackPressed();
  }

  private void answerPermissions(boolean grant) {
    // Searches from the top activity down for a last request not yet answered, so two grants in a
    // row answer two activities' requests, never the same one twice.
    for (int i = stack.size() - 1; i >= 0; i--) {
      Activity activity = stack.get(i).get();
      ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      if (request == null || !answered.add(request)) continue;
      int[] results = new int[request.requestedPermissions.length];
      Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
      if (grant) {
        // On grant the permissions are also granted to the application so later checks see them; a
        // deny leaves them as they are.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
      }
      System.out.println((grant ? "granted " : "denied ") + Arrays.toString(request.requestedPermissions));
      // The callback is called directly, with every requested permission given the same result.
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
      return;
    }
    throw new IllegalStateException("no permission request to answer");
  }

  /**
   * Lets the main looper and the app's background threads run for ms, following activities. The
   * wall clock passes too (the SDK times its campaigns by it).
   */
  private void idle(long ms) throws InterruptedException {
    long step = 20;
    long start = System.currentTimeMillis();
    // Steps of 20 ms from 0 to ms inclusive, so idle(300) runs 16 steps. Each runs pending
    // main-thread work, sleeps until the wall clock reaches start + done (at least 5 ms, giving
    // background threads time), moves the looper clock 20 ms and calls follow.
    for (long done = 0; done <= ms; done += step) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(Math.max(5, start + done - System.currentTimeMillis()));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
      follow();
    }
  }

  private void follow() {
    Application app = RuntimeEnvironment.getApplication();
    Intent next;
    // Drains every activity start the app asked for since the last call.
    while ((next = shadowOf(app).getNextStartedActivity()) != null) {
      String cls = next.getComponent() == null ? null : next.getComponent().getClassName();
      Class<?> found = null;
      try {
        if (cls != null) found = Class.forName(cls);
      } catch (ClassNotFoundException e) {
        found = null;
      }
      // Permission dialogs are only announced; the grant and deny actions answer them.
      if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
        System.out.println("-> asks for " + Arrays.toString(
            next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + " (grant or deny)");
      } else if (found != null && Activity.class.isAssignableFrom(found)) {
        System.out.println("-> activity " + cls);
        open(found, next);
      } else {
        System.out.println("-> outside screen " + next.getAction() + " (back returns)");
        outside.add(next);
        top().pause().stop();
      }
    }
    // Walking top down keeps lower indices valid after stack.remove(i).
    for (int i = stack.size() - 1; i >= 0; i--) {
      ActivityController<? extends Activity> controller = stack.get(i);
      if (controller.get().isFinishing()) {
        boolean wasTop = i == stack.size() - 1;
        stack.remove(i);
        controller.pause().stop().destroy();
        System.out.println("<- finished " + controller.get().getClass().getName());
        // The activity under a finished top comes back only when no outside screen covers it.
        if (wasTop && !stack.isEmpty() && outside.isEmpty()) top().restart().resume();
      }
    }
    // A non-null intent destroys the whole stack, top first, and opens that intent's activity
    // alone.
    Intent restart = SdkHostApp.restartIfAsked();
    if (restart != null) {
      System.out.println("== the app restarts (its process would end and start again)");
      while (!stack.isEmpty()) stack.remove(stack.size() - 1).pause().stop().destroy();
      try {
        open(Class.forName(restart.getComponent().getClassName()), restart);
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
    }
    // finished makes this print once, however many later calls find the stack empty.
    if (stack.isEmpty() && !finished) {
      finished = true;
      System.out.println("== the app has finished");
    }
  }

  private List<View> windows() {
    List<View> roots = new ArrayList<>();
    WindowManagerGlobal global = WindowManagerGlobal.getInstance();
    for (String name : global.getViewRootNames()) {
      View root = global.getRootView(name);
      // Only roots that are shown, in WindowManagerGlobal's order; find searches from the last,
      // and web and touch act on the last.
      if (root != null && root.isShown()) roots.add(root);
    }
    return roots;
  }

  private View find(String key) {
    List<View> roots = windows();
    // getIdentifier returns 0 when key is no id name in the app's package; then only text, content
    // description or hint can match.
    int id = RuntimeEnvironment.getApplication().getResources()
        .getIdentifier(key, "id", RuntimeEnvironment.getApplication().getPackageName());
    for (int i = roots.size() - 1; i >= 0; i--) {
      View found = find(roots.get(i), id, key);
      if (found != null) return found;
    }
    throw new IllegalArgumentException("no view shown with id or text " + key);
  }

  private View find(View view, int id, String text) {
    if (!view.isShown()) return null;
    // A view matches by id, by content description, by TextView text, or as an empty EditText by
    // its hint; hidden views and all below them are skipped, and the first match in depth-first
    // order wins.
    if ((id != 0 && view.getId() == id) || text.contentEquals(String.valueOf(view.getContentDescription()))
        || (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
        || (view instanceof EditText && ((EditText) view).length() == 0 && text.equals(String.valueOf(((EditText) view).getHint())))) {
      return view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = find(group.getChildAt(i), id, text);
        if (found != null) return found;
      }
    }
    return null;
  }

  private void printTree(boolean always) {
    StringBuilder out = new StringBuilder();
    out.append("screen: ").append(stack.isEmpty() ? "none" : top().get().getClass().getSimpleName());
    // The header names the top activity and, while outside screens are open, the last one's
    // action.
    if (!outside.isEmpty()) out.append(" under outside screen ").append(outside.get(outside.size() - 1).getAction());
    out.append('\n');
    for (View root : windows()) {
      tree(root, "  ", out);
    }
    String text = out.toString();
    // lastTree is updated even on a forced print, so the next unchanged screen stays quiet.
    if (always || !text.equals(lastTree)) System.out.print(text);
    lastTree = text;
  }

  private void tree(View view, String indent, StringBuilder out) {
    out.append(indent).append(view.getClass().getSimpleName());
    if (view.getId() != View.NO_ID) {
      // Ids without a resource entry name print as numbers.
      try {
        out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
      } catch (RuntimeException noName) {
        out.append(" #").append(view.getId());
      }
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.append(" \"").append(((TextView) view).getText()).append('"');
    }
    if (view.getContentDescription() != null) out.append(" [").append(view.getContentDescription()).append(']');
    if (view instanceof WebView) out.append(" ").append(shadowOf((WebView) view).getLastLoadedUrl());
    out.append(view.isShown() ? "" : " (hidden)").append('\n');
    // Children are listed only under a VISIBLE group, so an invisible or gone group prints as one
    // line marked (hidden).
    if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        tree(group.getChildAt(i), indent + "  ", out);
      }
    }
  }

  private void picture(File file) throws IOException {
    if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
      System.out.println("no picture on this machine (Robolectric's native graphics run on Linux x86_64 only)");
      return;
    }
    List<View> roots = windows();
    View base = roots.get(0);
    // The bitmap takes the first root's size; each root is drawn at its place on screen in list
    // order, so later windows paint over earlier ones.
    Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    for (View root : roots) {
      int[] at = new int[2];
      root.getLocationOnScreen(at);
      canvas.save();
      canvas.translate(at[0], at[1]);
      root.draw(canvas);
      canvas.restore();
    }
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality of 100 does not change the output.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("picture written to " + file.getAbsolutePath());
  }
}
