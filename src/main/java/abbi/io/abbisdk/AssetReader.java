package abbi.io.abbisdk;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Keeps the named resources of the app definition ("__ctx__.resources", such as the scripts for
 * web views) in the app's files, so they are there on the next start too, and reads them back.
 */
public class AssetReader {

    private static final String FOLDER = "abbi_resources";

    public static void loadResources(Context context, JSONObject resources) {
        File folder = new File(context.getFilesDir(), FOLDER);
        if (!folder.exists() && !folder.mkdirs()) {
            SdkLog.error("Cannot create " + folder);
            return;
        }
        for (Iterator<String> names = resources.keys(); names.hasNext(); ) {
            String name = names.next();
            try {
                FileOutputStream out = new FileOutputStream(new File(folder, name));
                out.write(resources.optString(name).getBytes("UTF-8"));
                out.close();
            } catch (Exception e) {
                SdkLog.error("Failed to keep resource %s: %s", name, e.getMessage());
            }
        }
    }

    /**
     * The stored resource, or null when there is none.
     */
    public static String read(Context context, String name) {
        File file = new File(new File(context.getFilesDir(), FOLDER), name);
        if (!file.exists()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            in.close();
            return new String(data, 0, read, "UTF-8");
        } catch (Exception e) {
            SdkLog.error("Failed to read resource %s: %s", name, e.getMessage());
            return null;
        }
    }
}
