/*
 * Routes the SDK's POST, GET and PUT calls and holds the server addresses they are built from.
 * Until the bound Android HTTP service reports a connection, each call goes through the shared
 * RequestQueue; once bound, it goes to the service, and the caller's callback is wrapped and
 * forwarded either way. Hosts and protocol are static, set by setEnvironment, optionally
 * overridden by updateServers, and read back through the URL getters. Log files and the app icon
 * are sent separately as multipart uploads.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.http.WMHttpService;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SdkClient {
    private RequestQueue requestQueue;
    private WMHttpService service;
    /**
     * Set only by the service connection callbacks; decides per request whether the queue or the
     * service handles it.
     */
    private boolean bound;

    private static String environment = "PRODUCTION";
    private static String statsServer = "stats.sdk.example/api/";
    private static String apiServer = "rtapi.sdk.example/api/";
    private static String appServer = "dtapi.sdk.example/api/";
    private static String assetsServer = "assets.sdk.example/sdk/";
    private static String protocol = "https://";

    /**
     * Binding completes asynchronously, so requests made right after construction go through the
     * queue.
     */
    public SdkClient() {
        requestQueue = new RequestQueue();

        // Bind to the HTTP service; requests go through the local queue until it is connected
        ServiceConnection connection = new ServiceConnection() {

            // Called when the connection with the service is established
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                try {
                    // If the binder is not WMHttpService's LocalBinder, the cast throws, the error
                    // is logged and bound stays false, so requests keep using the queue.
                    WMHttpService.LocalBinder binder = (WMHttpService.LocalBinder) service;
                    SdkClient.this.service = binder.getService();
                    SdkClient.this.bound = true;
                } catch (Exception ex) {
                    SdkLog.error("==ERR faild bind WMHttpMgr is not bound to a service " + ex.getLocalizedMessage());
                }
            }

            // Called when the connection with the service disconnects unexpectedly
            public void onServiceDisconnected(ComponentName className) {
                SdkClient.this.service = null;
                SdkClient.this.bound = false;
            }
        };

        Intent intent = new Intent(ABBI.getApp(), WMHttpService.class);
        ABBI.getApp().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * env must not be null, because switching on a null String throws. For DR, STAGING or QA the
     * protocol becomes http and each host gets the lower-cased name as a prefix, so QA puts qa.
     * before every host; any other value only records the name and leaves protocol and hosts
     * unchanged.
     */
    public static void setEnvironment(String env) {
        environment = env;

        Log.d("ABBISDK", "*** WORKING WITH " + env + " !! ***");

        switch (env) {
            case "DR":
            case "STAGING":
            case "QA":
                protocol = "http://";
                statsServer = "ENV.stats.sdk.example/api/".replace("ENV", env.toLowerCase());
                apiServer = "ENV.rtapi.sdk.example/api/".replace("ENV", env.toLowerCase());
                appServer = "ENV.dtapi.sdk.example/api/".replace("ENV", env.toLowerCase());
                assetsServer = "ENV.assets.sdk.example/sdk/".replace("ENV", env.toLowerCase());
                break;
        }
    }

    /**
     * optString yields an empty string for a missing key, so only keys with a non-empty value
     * replace a host. Values are bare hosts: an api_server of h becomes h/api/, and getRtapiUrl
     * then returns the protocol followed by h/api/. A later setEnvironment with DR, STAGING or QA
     * overwrites these.
     */
    public static void updateServers(JSONObject adv) {

        String url = adv.optString("stats_server");
        if (!TextUtils.isEmpty(url)) {
            statsServer = url + "/api/";
        }

        url = adv.optString("api_server");
        if (!TextUtils.isEmpty(url)) {
            apiServer = url + "/api/";
        }

        url = adv.optString("app_server");
        if (!TextUtils.isEmpty(url)) {
            appServer = url + "/api/";
        }

        url = adv.optString("assets_server");
        if (!TextUtils.isEmpty(url)) {
            // Asset hosts get only a trailing slash, not the /api/ suffix.
            assetsServer = url + "/";
        }

    }

    public static String getAssetsUrl() {
        return protocol + assetsServer;
    }


    public static String getEnvironment() {
        return environment;
    }

    public String getStatsUrl() {
        return protocol + statsServer;
    }

    /**
     * Sends a POST with no body object and fallback off.
     */
    public void post(String endpoint, ResponseCallback callback) {
        this.post(null, endpoint, false, callback);
    }

    /**
     * An endpoint that is not a valid URL throws before any request is made; the error is logged
     * and the callback is never called.
     */
    public void post(Object sdkObject, String endpoint, boolean fallback, ResponseCallback callback) {
        try {
            URL url = new URL(endpoint);
            final ResponseCallback parentCb = callback;
            // bound is checked per call, so requests made before the service connects, or after it
            // disconnects, run one at a time through the queue.
            if (!this.bound) {
                this.requestQueue.post(url, sdkObject, fallback, new ResponseCallback() {
                    public void onResponse(JSONObject object) {
                        parentCb.onResponse(object);
                    }

                    @Override
                    public void onResponse(JSONObject object, Map<String, List<String>> headers) {
                        parentCb.onResponse(object, headers);
                    }
                });
            } else {
                    this.service.post(url, sdkObject, fallback, new ResponseCallback() {
                        public void onResponse(JSONObject object) {
                            parentCb.onResponse(object);
                        }

                        @Override
                        public void onResponse(JSONObject object, Map<String, List<String>> headers) {
                            parentCb.onResponse(object, headers);
                        }
                    });
            }
        } catch (Exception ex) {
            SdkLog.printException(ex);
            SdkLog.error("==ERR Failed do post http" + ex.getLocalizedMessage());
        }
    }

    public void post(Object sdkObject, String endpoint, ResponseCallback callback) {
        post(sdkObject, endpoint, false, callback);
    }
    
    /**
     * Returns at once; the upload runs on a new thread. On success a short toast is posted to the
     * main looper, since toasts must be shown from a looper thread; on failure only an error is
     * logged. The log file is deleted in every case.
     */
    public void sendLogs(final String url, final File logFile) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SdkLog.debug("=== ABBI SEND LOGS " + url);
                    MultipartUploader multipart = new MultipartUploader(url, "UTF-8");
                    // The file goes in a part named userfile and is labelled logs.txt whatever its
                    // real name.
                    multipart.addFile("userfile", logFile, "logs.txt");
                    // Throws an IOException carrying the status code when the server does not
                    // answer 200, which skips the toast.
                    multipart.readResponse();
                     Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                public void run() {                                         
                                    Toast.makeText(AbbiCore.resolveApp(), "Logs file was sent successfully", Toast.LENGTH_SHORT).show();
                                }
                            });
                    
                } catch (Exception ex) {
                    SdkLog.error("Failed to upload log file: " + ex.getLocalizedMessage());
                }finally{
                    logFile.delete();
                }
            }
        });
         t.start();    
    }

    /**
     * Same routing as post; an invalid endpoint is logged and the callback is not called.
     */
    public void get(JSONObject data, String endpoint, ResponseCallback callback) {
        try {
            URL url = new URL(endpoint);
            final ResponseCallback parentCb = callback;
            if (!this.bound) {
                this.requestQueue.get(url, data, new ResponseCallback() {
                    public void onResponse(JSONObject object) {
                        parentCb.onResponse(object);
                    }

                    @Override
                    public void onResponse(JSONObject object, Map<String, List<String>> headers) {
                        parentCb.onResponse(object, headers);
                    }
                });
            } else {

                this.service.get(url, data, new ResponseCallback() {
                    public void onResponse(JSONObject object) {
                        parentCb.onResponse(object);
                    }

                    @Override
                    public void onResponse(JSONObject object, Map<String, List<String>> headers) {
                        parentCb.onResponse(object, headers);
                    }
                });

            }
        } catch (Exception ex) {
            SdkLog.printException(ex);
            SdkLog.error("==ERR Failed do get http" + ex.getLocalizedMessage());
        }
    }

    /**
     * Same routing as get, except that a malformed endpoint is logged at debug level.
     */
    public void put(JSONObject data, String endpoint, ResponseCallback callback) {
        try {
            URL url = new URL(endpoint);
            final ResponseCallback parentCb = callback;
            if (!this.bound) {
                this.requestQueue.put(url, data, new ResponseCallback() {
                    public void onResponse(JSONObject object) {
                        parentCb.onResponse(object);
                    }

                    @Override
                    public void onResponse(JSONObject object, Map<String, List<String>> headers) {
                        parentCb.onResponse(object, headers);
                    }
                });
            } else {

                this.service.put(url, data, new ResponseCallback() {
                    public void onResponse(JSONObject object) {
                        parentCb.onResponse(object);
                    }

                    @Override
                    public void onResponse(JSONObject object, Map<String, List<String>> headers) {
                        parentCb.onResponse(object, headers);
                    }
                });

            }
        } catch (Exception ex) {
            SdkLog.printException(ex);
            SdkLog.debug("==ERR Failed do post http" + ex.getLocalizedMessage());
        }
    }

    /**
     * Uploads the app icon to url, which must already carry a query string since the fonts
     * parameter is appended with an ampersand. Once the upload step is reached, returns false only
     * when it fails with a numeric status other than 400; every other outcome there returns true.
     */
    public boolean integrateSdk(String url) {
        Application app = ABBI.getApp();
        try {
            JSONObject fontsData = new JSONObject();
            fontsData.put("app", FontCache.getInstance().getFontNames());
            // NO_WRAP keeps the Base64 text on one line for the URL. If building or encoding the
            // font list fails, the error is logged and the URL goes out without the fonts
            // parameter.
            String fontsBase64 = Base64.encodeToString(fontsData.toString().getBytes("UTF-8"), Base64.NO_WRAP);
            url += "&fonts=" + fontsBase64;
        } catch (Exception ex) {
            SdkLog.error("Err doIntegrateSDK :" + ex.getLocalizedMessage());
        }

        // Drawn, not cast: an adaptive icon is no BitmapDrawable.
        Drawable drawable = app.getPackageManager().getApplicationIcon(app.getApplicationInfo());
        // Intrinsic sizes are -1 for drawables with no natural size, so each side is clamped to at
        // least 1 pixel, the smallest size createBitmap accepts.
        Bitmap icon = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, icon.getWidth(), icon.getHeight());
        drawable.draw(new Canvas(icon));

        File iconFile = null;
        OutputStream out = null;
        FileOutputStream fOut = null;
        try {
            SdkLog.debug("=== ABBI App Integrating START");
            SdkLog.debug("=== ABBI UPLOAD ICON " + url);

            // createTempFile adds random characters and a .tmp suffix to the icon.jpg prefix, so
            // each call gets a new file in the cache directory.
            iconFile = File.createTempFile("icon.jpg", null, app.getApplicationContext().getCacheDir());
            fOut = new FileOutputStream(iconFile);
            out = new BufferedOutputStream(fOut);
            icon.compress(Bitmap.CompressFormat.JPEG, 50, out);

            // The icon is sent as the userfile part, the same field name sendLogs uses.
            MultipartUploader multipart = new MultipartUploader(url, "UTF-8");
            multipart.addFile("userfile", iconFile, "screenshot.png");
            multipart.readResponse();

            SdkLog.debug("=== ABBI App Integrating Done");

            return true;
        } catch (Exception ex) {
            SdkLog.error("Failed to integrate: " + ex.getLocalizedMessage());
            // A 400 status counts as success, and so does a failure that carries no status code
            try {
                // readResponse puts the bare status in the message, so a 500 reply parses to 500
                // and returns false while 400 returns true; a null or non-numeric message, as from
                // a failed connection, throws NumberFormatException and returns true.
                if (Integer.parseInt(ex.getMessage()) == 400) {
                    return true;
                }
            } catch (NumberFormatException nfe) {
                return true;
            }
            return false;
        } catch (Throwable t) {
            // Any other failure is not reported to the caller
            return true;
        } finally {
            // Runs whether or not the upload succeeded; a close failure is only logged and does
            // not change the returned value.
            try {
                if (fOut != null) {
                    fOut.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                SdkLog.error("Failed to close OutPutStream or FileOutputStream: " + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Built from appServer, the host taken from app_server; getRtapiUrl uses apiServer instead.
     */
    public String getDtapiUrl() {
        return protocol + appServer;
    }

    public String getRtapiUrl() {
        return protocol + apiServer;
    }

}
