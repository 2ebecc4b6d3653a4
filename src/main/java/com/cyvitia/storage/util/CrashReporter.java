/*
 * Sends errors to Crashlytics, but only when App.isDebug is false. logHttpException joins
 * whichever details are non-null into one text: method name, request headers and URL, response
 * message and body, JSON, and the error message with its stack trace. It logs that text as a
 * Crashlytics entry and then records the throwable itself. Failures while reporting are printed
 * and caught, so callers never get an exception from here.
 */
package com.cyvitia.storage.util;

import android.util.Log;

import com.cyvitia.storage.App;
import com.crashlytics.android.Crashlytics;

import okhttp3.Request;
import okhttp3.Response;

public class CrashReporter {
    public static void logException(Throwable throwable) {
        try {
            // A null throwable and debug builds are both skipped without error.
            if (!App.isDebug && throwable != null) {
                Crashlytics.logException(throwable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void logException(Throwable throwable, String methodName) {
        // Passing nulls for the request, response and JSON leaves only the method name and the
        // throwable in the message.
        logHttpException(throwable, methodName, null, null, null);
    }

    public static void logHttpException(Throwable throwable, String methodName, Request okRequest, Response okResponse, String json) {
        try {
            StringBuilder sb = new StringBuilder("");

            if (methodName != null) {
                sb.append("methodName: ").append(methodName).append(", ");
            }

            if (okRequest != null) {
                if (okRequest.headers() != null) {
                    sb.append("requestHeader: ").append(okRequest.headers().toString()).append(", ");
                }

                if (okRequest.url() != null) {
                    sb.append("url: ").append(okRequest.url().toString()).append(", ");
                }
            }

            if (okResponse != null) {
                if (okResponse.message() != null) {
                    sb.append("response_message: ").append(okResponse.message()).append(", ");
                }

                if (okResponse.body() != null && okResponse.body().string() != null) {
                    sb.append("response_body: ").append(okResponse.body().string()).append(", ");
                }
            }

            if (json != null) {
                sb.append("json: ").append(json).append(", ");
            }

            if (throwable != null) {
                sb.append("error: ").append(throwable.getMessage()).append(", ");
                sb.append("stackTrace: ").append(getStackTraceString(throwable));
            }

            // In debug builds the text is built and then discarded.
            if (!App.isDebug) {
                Crashlytics.log(Log.DEBUG, "Crashlytics", sb.toString());
                logException(throwable);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The catch goes back only to logException(Throwable), not to this method, so a
            // reporting failure cannot recurse.
            logException(e);
        }
    }

    public static String getStackTraceString(Throwable throwable) {
        StringBuilder sb = new StringBuilder();
        // Writes one line per stack frame and omits the cause chain. A null throwable throws here,
        // which is why callers in this class check for null first.
        for (StackTraceElement element : throwable.getStackTrace()) {
            sb.append(element.toString()).append("\n");
        }
        return sb.toString();
    }
}
