/*
 * All logging entry points are static and pass through log with a logcat priority. log finds the
 * first stack frame outside this class to name the caller. The formatting arguments are applied
 * only when some are given, so a message containing % and no arguments is printed as written.
 * printException and printThrowable obey the same debug switch. getLogFile hands over the file
 * writer's export. The switches and the sink are public static fields that any code can change at
 * any time.
 */
package abbi.io.abbisdk;

import android.util.Log;

import java.io.File;

/**
 * Static logger that writes nothing unless debugEnabled is set. Each message goes to logcat, to
 * logSink if one is set, and, while fileLoggingEnabled is set, to the buffered log file.
 */
public class SdkLog {

    public static boolean debugEnabled;
    public static boolean fileLoggingEnabled;
    public static LogSink logSink;

    private static LogFileWriter fileLogger = new LogFileWriter();

    private static void log(int priority, String msg, Object... args) {
        try {
            if (!debugEnabled){
                return;
            }
            // A call from requestElementForTouch in JsBridgeManager gets the tag "TourSDK:
            // abbi.io.abbisdk.JsBridgeManager" and the prefix "requestElementForTouch(): ".
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            StackTraceElement element = null;
            String tag = "TourSDK: ";
            String methodName = "noMethodFound() ";

            if (stack.length > 2) {

                // Find the first caller outside this class.
                for (int i = 2; i < stack.length; i++) {
                    if (!stack[i].getClassName().equals(SdkLog.class.getCanonicalName())) {
                        element = stack[i];
                        break;
                    }
                }
                // When every frame belongs to this class, nothing is logged.
                if (element == null) {
                    return;
                } else {
                    tag += element.getClassName();
                    methodName = element.getMethodName() + "(): ";
                }
            }


            String fullMessage = methodName + msg;
            if (args.length > 0) {
                Log.println(priority, tag, String.format(fullMessage, args));
            } else {
                Log.println(priority, tag, fullMessage);
            }
            if (logSink != null){
                // The sink receives the message before formatting, with any arguments left
                // unapplied.
                logSink.onLog(priority, tag, fullMessage);
            }
            // The file line is the tag, ": " and the formatted message, stamped with the current
            // time.
            if (fileLoggingEnabled) fileLogger.append(new LogEntry(priority, tag + ": " + (args.length > 0 ? String.format(fullMessage, args) : fullMessage), System.currentTimeMillis()));

        } catch (Exception ex) {
            // A bad format string or a failing sink ends up here, and the problem goes straight to
            // logcat.
            Log.e("TourSDK: ", "Failed to show log.\npriority: " + priority + ".\nmsg: " + msg + ".\nerror: " + ex.getMessage());
        }
    }

    public static void printException(Exception e){
        if (!debugEnabled){
            return;
        }
        e.printStackTrace();
    }

    public static void error(String msg, Object... args) {
        log(Log.ERROR, msg, args);
    }

    public static void printThrowable(Throwable t){
        if (!debugEnabled){
            return;
        }
        t.printStackTrace();
    }

    public static void info(String msg, Object... args) {
        log(Log.INFO, msg, args);
    }

    public static void verbose(String msg, Object... args) {
        log(Log.VERBOSE, msg, args);
    }

    public static void debug(String msg, Object... args) {
        log(Log.DEBUG, msg, args);
    }

    public static void warn(String msg, Object... args) {
        log(Log.WARN, msg,args);
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static File getLogFile(){
        return fileLogger.exportLogFile();
    }

    public interface LogSink{
        void onLog(int level, String tag, String message);
    }
}
