/*
 * Background task that opens the URL given as its first parameter and streams the response into a
 * new GifView. The view is built on the current activity's application context. It returns null
 * when the connection or the read fails with an IOException.
 */
package abbi.io.abbisdk;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ImageDownloadTask extends AsyncTask<Object, Integer, GifView> {
    protected GifView fetchImage(Object[] params) {
        try {
            URL url = new URL(params[0].toString());
            URLConnection connection = url.openConnection();
            connection.connect();
            InputStream is = connection.getInputStream();
            // Requires ConfigManager to have a current activity.
            GifView gifView = new GifView(ConfigManager.getInstance().getCurrentActivity().getApplicationContext(), null);
            gifView.loadFromStream(is);

            return gifView;
        } catch (IOException e) {
            SdkLog.error("Failed to retrieve image from S3");
            return null;
        }
    }

    @Override
    protected GifView doInBackground(Object[] params) {
        return fetchImage(params);
    }
}
