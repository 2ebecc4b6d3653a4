/*
 * Holds one remote content entry, its URL and version read from JSON, and fetches that URL in the
 * background. When the fetch completes, the text is kept in memory and written together with the
 * URL and version to the given preferences in a single apply.
 */
package abbi.io.abbisdk;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.json.JSONObject;

public class ContentSource {
    private final String url;
    private final int version;
    private String content;

    protected ContentSource(JSONObject data) {
        this.version = data.optInt("version", -532);
        this.url = data.optString("url");
    }

    public int getVersion() {
        return version;
    }

    public void cacheContent(final SharedPreferences prefs) {
        AsyncFetch asyncFetch = new AsyncFetch(url) {
            @Override
            protected void onPostExecute(String content) {
                super.onPostExecute(content);

                if (content.isEmpty()) {
                    SdkLog.error("Url '%s' returned empty.", url);
                }

                SdkLog.debug("sendPurchaseEvent Success: %s", content);
                ContentSource.this.content = content;

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("url", url);
                editor.putInt("version", version);
                editor.putString("content", content);
                editor.apply();
            }
        };
        // The shared thread pool lets this fetch run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        asyncFetch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
