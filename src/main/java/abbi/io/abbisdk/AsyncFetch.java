/*
 * Runs a GET on a background thread and reads the whole body as UTF-8 text, which goes to
 * onPostExecute; that does nothing unless a subclass overrides it. Any failure is logged and
 * yields "".
 */
package abbi.io.abbisdk;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the text at a URL in the background; the text ("" on failure) goes to onPostExecute.
 */
public abstract class AsyncFetch extends AsyncTask<Void, Void, String> {
    private final String url;

    public AsyncFetch(String url) {
        this.url = url;
    }

    @Override
    protected String doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // An HTTP error status makes getInputStream throw, so error responses also end up as
            // "".
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            SdkLog.error("Fetch of %s failed: %s", url, e.getMessage());
            return "";
        } finally {
            // The connection is released on success and failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String content) {
    }
}
