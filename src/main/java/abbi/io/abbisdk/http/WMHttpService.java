package abbi.io.abbisdk.http;

import abbi.io.abbisdk.HttpRequest;
import abbi.io.abbisdk.ResponseCallback;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Bound service that runs the SDK's HTTP requests one after another on its own worker thread.
 * SdkClient binds to it and uses the local binder; until then requests go through RequestQueue.
 */
public class WMHttpService extends Service {

    private final IBinder binder = new LocalBinder();
    private ExecutorService worker = Executors.newSingleThreadExecutor();

    public class LocalBinder extends Binder {
        public WMHttpService getService() {
            return WMHttpService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    public void post(URL url, Object body, boolean fallback, ResponseCallback callback) {
        worker.execute(new HttpRequest(url, body, HttpRequest.Method.POST, fallback, callback));
    }

    public void get(URL url, JSONObject data, ResponseCallback callback) {
        worker.execute(new HttpRequest(url, data, HttpRequest.Method.GET, false, callback));
    }

    public void put(URL url, JSONObject data, ResponseCallback callback) {
        worker.execute(new HttpRequest(url, data, HttpRequest.Method.PUT, false, callback));
    }
}
