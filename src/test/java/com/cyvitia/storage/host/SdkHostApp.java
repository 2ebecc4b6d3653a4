package com.cyvitia.storage.host;

import static org.robolectric.Shadows.shadowOf;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.http.WMHttpService;

import android.app.Application;
import android.content.ComponentName;

import com.cyvitia.storage.App;

import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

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
        if (!Modifier.isStatic(mod) || Modifier.isFinal(mod)) continue;
        field.setAccessible(true);
        if (field.getType() == boolean.class) {
          field.setBoolean(null, false);
        } else if (field.getType() == cls || field.getName().equals("app") || field.getName().equals("logSink")) {
          field.set(null, null);
        }
      }
    }
  }
}
