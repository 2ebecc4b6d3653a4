package device.info.base.config;

/** Whether the device-info helpers write to the log. */
public class LogConfig {
    public static boolean enabled = false;
}
