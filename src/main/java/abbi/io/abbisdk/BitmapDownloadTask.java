/*
 * Background task that downloads one image from the URL given as its first parameter and decodes
 * it into a Bitmap. AssetCache.downloadBitmap runs it and waits for the result.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class BitmapDownloadTask extends AsyncTask<Object, Integer, Bitmap> {
    protected Bitmap fetchBitmap(Object[] params) {
        try {
            final URL url = new URL(params[0].toString());
            final URLConnection connection = url.openConnection();
            connection.connect();
            final InputStream is = connection.getInputStream();

            BitmapFactory.Options options = new BitmapFactory.Options();

            BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
            // decodeStream returns null when the data cannot be decoded. The caller therefore gets
            // null in that case, and also on any IOException, which includes a malformed URL.
            Bitmap finalBitmap = BitmapFactory.decodeStream(bufferedInputStream, null, options);
            bufferedInputStream.close();
            is.close();

            return finalBitmap;
        } catch (IOException e) {
            SdkLog.error("Failed to retrieve image from S3");
            return null;
        }
    }

    @Override
    protected Bitmap doInBackground(Object[] params) {
        return fetchBitmap(params);
    }
}
