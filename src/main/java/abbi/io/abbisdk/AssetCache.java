/*
 * Keeps decoded bitmaps in a process-wide cache keyed by URL. The cache is backed by image files
 * on disk and by a JSON map of key to store time, persisted in KeyValueStore. getAsset looks in
 * memory first, then on disk by the URL's last path segment, then downloads through
 * BitmapDownloadTask, and passes any disk or network hit to storeAsset. init reloads entries
 * stored less than fourteen days ago into memory and deletes the files of older ones. storeAsset
 * updates the memory map and the persisted JSON together.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AssetCache {

    /**
     * Set once by the synchronized getInstance, which creates it on first use.
     */
    private static volatile AssetCache instance;
    private String cacheKey;
    private Map<String, Bitmap> bitmaps;
    /**
     * Set on the first memory miss in getAsset, so the ResetHandler decision is scheduled only
     * once per instance.
     */
    private boolean prefetchStarted;

    public AssetCache() {
        cacheKey = KeyValueStore.KEY_PREFIX + ".assets.cache";
        bitmaps = new HashMap<>();
        prefetchStarted = false;
    }

    public static synchronized AssetCache getInstance() {
        if (instance == null) {
            instance = new AssetCache();
        }

        return instance;
    }

    /**
     * Blocks the caller by calling get() on the task until the background download finishes. Any
     * failure, including an interrupted wait or an error inside the task, is logged and yields
     * null. The method is synchronized on the class, so concurrent callers download one after
     * another.
     */
    public static synchronized Bitmap downloadBitmap(String url) {
        SdkLog.debug("called with url: %s", url);
        Bitmap bitmap = null;

        try {
            bitmap = new BitmapDownloadTask().execute(url).get();
        } catch (Exception ex) {
            SdkLog.error("Failed getting bitmap. url: %s\nmessage: %s.\nstacktrace: %s", url, ex.getMessage(),
                    ex.getStackTrace());
        }

        return bitmap;
    }

    private void loadAssetsFromDisk(){
        String key;
        SdkLog.info("initAssetsCache");
        try {
            KeyValueStore kvStore = KeyValueStore.getInstance();
            String storedCacheMap = kvStore.getString(this.cacheKey);
            // A stored value that does not parse as a JSON object throws here, and the outer catch
            // logs it, so nothing is loaded.
            JSONObject assetsMap = new JSONObject(storedCacheMap);
            SdkLog.info("initAssetsCache - assets found " + assetsMap.toString());
            Iterator<String> keys = assetsMap.keys();
            while(keys.hasNext()) {
                key = keys.next();
                try {
                    String fileName = getFileName(key);
                    Bitmap b = BitmapFileUtils.loadBitmap(ABBI.getApp(),fileName);

                    if (b != null){
                        // Keys whose file is not found on disk are skipped. The 14*24*60*60*1000
                        // limit is 1,209,600,000 ms, so an entry stored fifteen days ago fails the
                        // check and its file is deleted. A missing or non-numeric timestamp reads
                        // as 0, so its file is deleted too.
                        Long ts = assetsMap.optLong(key,0);
                        Long now = System.currentTimeMillis();
                        Long twoWeeksMS = 14*24*60*60*1000L;
                        Long oldDate = ts + twoWeeksMS;
                        if(oldDate > now) {
                            SdkLog.info("Asset Found in disk :" + fileName);
                            bitmaps.put(key, b);
                        } else {
                            BitmapFileUtils.deleteImage(ABBI.getApp(),fileName);
                        }
                    }
                } catch (Exception ex) {
                    // A bad entry skips only that key; the loop goes on to the rest.
                    SdkLog.error("===ERR Failed to load asset from disk :" + key + ", err " + ex.getLocalizedMessage());
                }
            }

        } catch (Exception ex) {
            SdkLog.error("===== ERR initAssetsCache  , err " + ex.getLocalizedMessage());
        }
    }

    private String getFileName(String url) {
        try {
            String[] fileNamePart = url.split("/");
            return fileNamePart[fileNamePart.length -1];
        }
        catch (Exception e){
            return url;
        }

    }
    /**
     * Loads the cached assets from disk.
     */
    public void init() {
        loadAssetsFromDisk();
    }

    /**
     * Not synchronized itself; getAsset calls it while holding the instance lock. Every call
     * resets the key's stored time, which restarts its fourteen-day lifetime. Only network results
     * (fromUrl true) are written to disk, because a disk hit already has its file. An exception
     * after the memory put leaves the bitmap in memory, but the persisted map may not be updated.
     */
    public void storeAsset(String key, Bitmap b, boolean fromUrl){

        try {
            JSONObject assetsMap;

            this.bitmaps.put(key, b);
            try {
                String storedCacheMap = KeyValueStore.getInstance().getString(this.cacheKey);
                // A missing or unreadable stored map starts a new one rather than failing the
                // store.
                if(storedCacheMap != null){
                    assetsMap = new JSONObject(storedCacheMap);
                } else {
                    assetsMap = new JSONObject();
                }
            } catch (Exception ex){
                SdkLog.info("storeAsset - no shared-p --> new" + ex.getLocalizedMessage());
                assetsMap = new JSONObject();
            }
            assetsMap.put(key, System.currentTimeMillis());

            if (fromUrl){
                String fileName = getFileName(key);
                BitmapFileUtils.saveBitmap(ABBI.getApp(),b,fileName);
            }
            KeyValueStore.getInstance().put(this.cacheKey, assetsMap.toString());
        } catch (Exception ex){
            SdkLog.error("===ERR Failed storeAsset :" + ex.getLocalizedMessage());
        }

    }

    public synchronized boolean containsAsset(String key){
        return this.bitmaps.containsKey(key);
    }

    public synchronized Bitmap getAsset(String key) {
        boolean fromUrl = true;
        String fileName = getFileName(key);
        Bitmap b = null;
        try {
            b = this.bitmaps.get(key);
            if(b != null){
                SdkLog.info("Asset Found in cache :" + fileName );
            } else {
                // The first miss schedules the ResetHandler decision, with argument 2.
                if (!this.prefetchStarted) {
                    this.prefetchStarted = true;
                    ResetHandler.getInstance().scheduleDecision(2L);
                }
                b = BitmapFileUtils.loadBitmap(ABBI.getApp(),fileName);
                if (b == null) {
                    SdkLog.info("Fetch Asset from URI :" + fileName);
                    b = AssetCache.downloadBitmap(key);
                } else {
                    SdkLog.info("Asset Found in disk :" + fileName);
                    fromUrl = false;
                }
                if(b != null){
                    // Only non-null results are cached, so a failed download is tried again on the
                    // next call.
                    storeAsset(key,b,fromUrl);
                }
            }
        } catch (Exception ex) {
            SdkLog.error(ex.getMessage());
            return null;
        }
        return b;
    }
}
