package com.cyvitia.storage.host;

import static org.robolectric.Shadows.shadowOf;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.http.WMHttpService;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cyvitia.storage.App;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.Permission;

/**
 * The app as the host runs it under Robolectric. Before App.onCreate starts the SDK: the SDK's
 * bound HTTP service is registered (Robolectric creates no bound services itself), and the SDK
 * state an earlier test left in this class loader is cleared, as a new process would have it.
 */
public class SdkHostApp extends App {

  @Override
  public void onCreate() {
    clearSdkState();
    registerHttpService(this);
    super.onCreate();
  }

  static void registerHttpService(Application app) {
    WMHttpService service = Robolectric.setupService(WMHttpService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, WMHttpService.class), service.onBind(null));
  }

  /** Three quick taps at the screen's top-left corner: the SDK's power-mode gesture. */
  public static void powerModeGesture(Activity activity) {
    for (int i = 0; i < 3; i++) {
      tap(activity, 1, 1, SystemClock.uptimeMillis() + i * 100);
    }
  }

  /** A tap on the view where it is on the screen: whatever lies on top there gets it. */
  private static void tap(Activity activity, int x, int y, long time) {
    View decor = activity.getWindow().getDecorView();
    decor.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
    decor.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
  }

  private static volatile boolean exitAsked;

  /**
   * From now on the process exit the app asks for (to restart) is refused and remembered, and
   * restartIfAsked plays the restart. Java 17 still lets a security manager refuse it.
   */
  @SuppressWarnings("removal")
  public static void holdExits(boolean hold) {
    System.setSecurityManager(!hold ? null : new SecurityManager() {
      @Override
      public void checkExit(int status) {
        exitAsked = true;
        throw new SecurityException("the host holds the exit");
      }

      @Override
      public void checkPermission(Permission permission) {
      }
    });
  }

  /**
   * After an exit the app asked for: the app starts again as in a new process (App.onCreate), and
   * the intent its alarm was to start comes back; null without an exit.
   */
  public static Intent restartIfAsked() {
    if (!exitAsked) return null;
    exitAsked = false;
    Application app = RuntimeEnvironment.getApplication();
    ShadowAlarmManager.ScheduledAlarm alarm =
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    try {
      // A new process has none of the old one's lifecycle listeners.
      Field callbacks = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
      callbacks.setAccessible(true);
      ((java.util.List<?>) callbacks.get(app)).clear();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    app.onCreate();
    return alarm == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
        : shadowOf(alarm.operation).getSavedIntent();
  }

  /** Singletons, the application and the flags of the SDK's classes go back to unset. */
  static void clearSdkState() {
    try {
      clear(new File(ABBI.class.getResource("ABBI.class").toURI()).getParentFile(), "abbi.io.abbisdk");
    } catch (Exception e) {
      throw new IllegalStateException("cannot clear the SDK state", e);
    }
  }

  private static void clear(File dir, String pkg) throws Exception {
    File[] files = dir.listFiles();
    if (files == null) return;
    for (File file : files) {
      String name = file.getName();
      if (file.isDirectory()) {
        clear(file, pkg + "." + name);
        continue;
      }
      if (!name.endsWith(".class") || name.contains("$")) continue;
      // Not initialised here: a class first used after App.onCreate (ImageKeys) sees its settings.
      Class<?> cls = Class.forName(pkg + "." + name.substring(0, name.length() - 6), false,
          SdkHostApp.class.getClassLoader());
      for (Field field : cls.getDeclaredFields()) {
        int mod = field.getModifiers();
        if (!Modifier.isStatic(mod)) continue;
        field.setAccessible(true);
        // A singleton made once (JsBridgeManager) stays, so its own fields go back to unset.
        if (Modifier.isFinal(mod)) {
          if (field.getType() == cls && !cls.isEnum()) unset(field.get(null));
          continue;
        }
        if (field.getType() == boolean.class) {
          field.setBoolean(null, false);
        } else if (field.getType() == cls || field.getName().equals("app") || field.getName().equals("logSink")) {
          field.set(null, null);
        }
      }
    }
  }

  private static void unset(Object instance) throws Exception {
    for (Field field : instance.getClass().getDeclaredFields()) {
      int mod = field.getModifiers();
      if (Modifier.isStatic(mod) || Modifier.isFinal(mod)) continue;
      field.setAccessible(true);
      if (field.getType() == boolean.class) {
        field.setBoolean(instance, false);
      } else if (!field.getType().isPrimitive()) {
        field.set(instance, null);
      }
    }
  }
}
