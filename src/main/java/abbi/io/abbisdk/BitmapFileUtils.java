/*
 * Stores bitmaps as PNG files in the app's private files directory, reads them back and deletes
 * them, each by a name resolved through the Context. Each method catches any exception and logs it
 * through SdkLog, so callers learn of failure only from that log or, when loading, from a null
 * result.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class BitmapFileUtils {

    public static Bitmap loadBitmap(Context appContext, String imagePath) {
        Bitmap b = null;
        FileInputStream fs = null;
        try {
            fs = appContext.openFileInput(imagePath);
            // decodeStream returns null for content it cannot decode, so callers get null both
            // here, unlogged, and from the logged catch below.
            b = BitmapFactory.decodeStream(fs);
            fs.close();
        } catch (Exception e) {
            SdkLog.error("===ERR getImageBitmap " + imagePath + " , err " + e.getLocalizedMessage());
            return null;
        }
        return b;
    }

    public static void saveBitmap(Context appContext, Bitmap b, String imagePath) {
        FileOutputStream fs = null;
        try {
            // MODE_PRIVATE overwrites an existing file with this name.
            fs = appContext.openFileOutput(imagePath, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality value of 90 has no effect on the output.
            b.compress(Bitmap.CompressFormat.PNG, 90, fs);
            fs.close();
        } catch (Exception e) {
            SdkLog.error("===ERR saveImage FAILED save image " + imagePath + " , err " + e.getLocalizedMessage());
        }
    }

    /**
     * Deletes the file at the requested image path
     */
    public static void deleteImage(Context appContext, String imagePath) {
        try {
            // The name is resolved in the app's private files directory, as saveBitmap wrote it.
            appContext.deleteFile(imagePath);

        } catch (Exception e) {
            SdkLog.error("===ERR deleteImage FAILED " + imagePath + " , err " + e.getLocalizedMessage());
        }
    }
}
