/*
 * Sets up the phone Robolectric simulates through shadows of the platform's services: a mounted
 * primary volume, files of given sizes under external storage, installed apps with storage stats,
 * memory figures and the usage-stats app op. Every method is static and acts on the current
 * Robolectric application, so calls belong inside a Robolectric test run.
 */
package com.cyvitia.storage.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** What is on the phone, laid out by the host: the storage volume, files, apps, usage access. */
public final class Phone {
  private Phone() {
  }

  /** The primary shared volume, mounted, which the size queries look for. */
  public static void addPrimaryVolume() {
    Application app = RuntimeEnvironment.getApplication();
    // Marked mounted so code checking the external storage state treats it as usable.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The volume's path is the external storage directory, the same root that file() and
    // AppStart's layOutPhone write under.
    shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
        "primary", Environment.getExternalStorageDirectory(), "Shared storage", Process.myUserHandle(),
        Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).setFsUuid(null).build());
  }

  /** A file of the given size under external storage, folders made as needed. */
  public static File file(String path, int bytes) throws IOException {
    File file = new File(Environment.getExternalStorageDirectory(), path);
    // Missing parent folders are made, and an existing file is overwritten with zero bytes:
    // file("Music/a.mp3", 400) gives a 400-byte file.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), new byte[bytes]);
    return file;
  }

  public static void installApp(String packageName, String label, long codeBytes, long dataBytes,
      long cacheBytes) {
    Application app = RuntimeEnvironment.getApplication();
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.nonLocalizedLabel = label;
    // The data folder sits beside this app's own data folder and is named by the package.
    info.applicationInfo.dataDir = new File(app.getDataDir().getParentFile(), packageName).getPath();
    shadowOf(app.getPackageManager()).installPackage(info);
    StorageStats size = new StorageStats();
    size.codeBytes = codeBytes;
    size.dataBytes = dataBytes;
    size.cacheBytes = cacheBytes;
    // The sizes are keyed by the default volume UUID, the package and the current user.
    shadowOf(app.getSystemService(StorageStatsManager.class)).addStorageStats(
        StorageManager.UUID_DEFAULT, packageName, Process.myUserHandle(), size);
  }

  /** The device's memory, which ActivityManager reports. */
  public static void setMemory(long totalBytes, long availableBytes) {
    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
    info.totalMem = totalBytes;
    info.availMem = availableBytes;
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(info);
  }

  public static void setUsageAccess(boolean granted) {
    Application app = RuntimeEnvironment.getApplication();
    // Not granted sets MODE_IGNORED for this app's uid and package, so a revoke always leaves an
    // explicit mode.
    shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
        Process.myUid(), app.getPackageName(),
        granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
  }
}
