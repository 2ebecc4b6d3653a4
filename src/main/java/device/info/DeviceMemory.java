/*
 * Reports total device RAM in bytes, read from ActivityManager on API 16 and later and from the
 * first line of /proc/meminfo on older devices, with a helper that converts bytes to gigabytes.
 * When neither source gives a value, the result stays 0.
 */
package device.info;

import device.info.base.config.LogConfig;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DeviceMemory {

    private final Context context;

    public DeviceMemory(Context context) {
        this.context = context;
    }

    public final long getTotalMemory() {
        long totalMem = 0L;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Without an ActivityManager the method returns 0.
            if (activityManager != null) {
                activityManager.getMemoryInfo(mi);
                totalMem = mi.totalMem;
            }
        } else {
            // older devices: take the digits of the first line of /proc/meminfo
            RandomAccessFile reader = null;
            try {
                reader = new RandomAccessFile("/proc/meminfo", "r");
                String load = reader.readLine();
                // Strips every non-digit, so "MemTotal: 2048000 kB" becomes "2048000"; the value
                // is in kB, so it is turned into bytes like totalMem above.
                String value = load.replaceAll("\\D+", "");
                totalMem = Long.parseLong(value) * 1024L;
            } catch (IOException ex) {
                if (LogConfig.enabled) {
                    Log.e("EasyDeviceInfo", "IO Exception", ex);
                }
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException ex) {
                    if (LogConfig.enabled) {
                        Log.e("EasyDeviceInfo", "IO Exception", ex);
                    }
                }
            }
        }
        return totalMem;
    }

    public float toGigabytes(final long mem) {
        // Divides by 2^30, so 2097152000 bytes (2048000 kB) gives about 1.95.
        return mem / (1024.0f * 1024.0f * 1024.0f);
    }
}
