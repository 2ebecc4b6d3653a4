/*
 * Builds and persists a map from font name to asset path by scanning the app's assets for .otf and
 * .ttf files, and creates Typefaces from that map. appendVersionToKey adds the app version to the
 * storage key and then runs initFontsCache. initFontsCache reuses a map stored under that key, or
 * scans the assets and stores a new one. getFontNames calls appendVersionToKey when no map is
 * loaded yet; getTypeface only reads the loaded map. storeFonts keeps fontsMap and its
 * KeyValueStore copy in step.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FontCache {

    private static volatile FontCache _instance;
    private String cacheKey;
    /**
     * Maps each font name to an object holding name, path and type "resource". Null until
     * initFontsCache loads or builds it.
     */
    private JSONObject fontsMap;

    private void storeFonts(JSONObject fontsMap) {
        try {
            this.fontsMap = fontsMap;
            KeyValueStore.getInstance().put(this.cacheKey, fontsMap.toString());
        } catch (Exception ex) {
            SdkLog.error("===ERR Failed storeFonts :" + ex.toString());
        }
    }

    /**
     * Depth-first walk of the asset tree from path. It returns false on a path already visited, on
     * an empty path below the root, or on any exception. A false from any child aborts the whole
     * walk, and fonts found so far stay in fontsJsonObj. Plain files list as empty arrays and
     * return true.
     */
    private boolean scanAssetFonts(Context context, JSONObject fontsJsonObj, String path,
                                   Set<String> fontExtensions, Set<String> loadedAssetPaths, int depth) {
        try {
            // The visited set and the empty-path check below the root stop the walk from looping
            // or recursing without end.
            if (loadedAssetPaths.contains(path) || (path.equals("") && depth > 0)) {
                SdkLog.debug("stackoverflow validation failed " + path, 3);
                return false;
            }
            loadedAssetPaths.add(path);
            String[] list = context.getAssets().list(path);

            if (list.length > 0) {
                String delim = path.equals("") ? "" : "/";
                String filePath;
                for (String name : list) {
                    filePath = path + delim + name;
                    // Each entry is first walked as a directory; its name is checked as a font
                    // file only after that walk returns true.
                    if (filePath.equals("") ||
                            !this.scanAssetFonts(context, fontsJsonObj, filePath, fontExtensions, loadedAssetPaths,
                                    depth + 1)) {
                        return false;
                    } else {
                        // The extension is the second dot-separated piece. "Roboto-Bold.ttf" gives
                        // name "Roboto-Bold" and ext "ttf", but "Roboto.Bold.ttf" gives ext "Bold"
                        // and is skipped. A later file with the same name replaces the earlier
                        // entry.
                        String[] fileNameExtension = name.split("\\.");
                        if (fileNameExtension.length > 1) {
                            String ext = fileNameExtension[1];
                            if (fontExtensions.contains(ext)) {
                                JSONObject font = new JSONObject();
                                font.put("name", fileNameExtension[0]);
                                font.put("path", filePath);
                                font.put("type", "resource");
                                fontsJsonObj.put(font.optString("name"), font);
                            } else {
                                SdkLog.debug("not ttf file", 3);
                            }
                        }
                    }
                }
                return true;
            } else {
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    public FontCache() {
        cacheKey = KeyValueStore.KEY_PREFIX + ".fonts.cache";
        fontsMap = null;
    }

    public static synchronized FontCache getInstance() {
        if (_instance == null) {
            _instance = new FontCache();
        }
        return _instance;
    }

    private void initFontsCache() {
        // Skips only when a non-empty map is loaded. A map left empty by a scan that found nothing
        // is re-read from storage on the next call.
        if (this.fontsMap != null && fontsMap.length() > 0) {
            SdkLog.debug("initFontsCache already done");
            return;
        }

        try {
            SdkLog.debug("initFontsCache");
            Set<String> fontExtensions = new HashSet<>();
            fontExtensions.add("otf");
            fontExtensions.add("ttf");
            String storedFontsMap = KeyValueStore.getInstance().getString(this.cacheKey);
            // An absent or empty stored string starts a new scan from the asset root at depth 0. A
            // scan that finds nothing still stores "{}".
            if (storedFontsMap == null || "".equals(storedFontsMap)) {
                try {
                    JSONObject fontsJsonObj = new JSONObject();
                    Set<String> fontsSet = new HashSet<>();
                    Context context = ABBI.getApp().getApplicationContext();
                    this.scanAssetFonts(context, fontsJsonObj, "", fontExtensions, fontsSet,0);
                    SdkLog.debug(fontsJsonObj.toString());
                    this.storeFonts(fontsJsonObj);
                } catch (Exception ex) {
                    SdkLog.printException(ex);
                }
            } else {
                JSONObject fontsMap = new JSONObject(storedFontsMap);
                this.storeFonts(fontsMap);
                SdkLog.debug("Fonts cache was Found");
            }
        } catch (Exception ex) {
            SdkLog.debug("===== ERR initFontsCache  , err " + ex.toString());
        }
    }

    /**
     * Returns null when no map is loaded, when the name is unknown, or when both loaders fail. The
     * path is tried first as a file path and then, if that throws or gives null, as an asset path.
     */
    public Typeface getTypeface(Context context, String fontName) {
        Typeface ret = null;
        try {
            if (fontsMap == null || fontsMap.opt(fontName) == null) {
                SdkLog.debug("mFontsMap not in cache ");
            } else {
                JSONObject fontObj = (JSONObject) fontsMap.opt(fontName);
                String path = fontObj.optString("path");
                try {
                    ret = Typeface.createFromFile(path);
                }
                catch(Exception ex){

                }

                if(ret == null) {
                    ret = Typeface.createFromAsset(context.getAssets(), path);
                }
            }
        } catch (Exception ex) {
            SdkLog.debug("Err getFontTypeFace :" + ex.toString());
        }

        return ret;
    }

    /**
     * Each call appends another "_" plus the app version to the current key, then initializes.
     */
    public void appendVersionToKey() {
        this.cacheKey = this.cacheKey + "_" + ActivityState.getInstance().getAppVersion();
        initFontsCache();
    }

    public synchronized JSONArray getFontNames() {
        JSONArray fontKeys = new JSONArray();
        try {
            if (fontsMap == null) {
                SdkLog.debug("mFontsMap not in cache");
                // If the map is still null after this, keys() below throws and the empty array is
                // returned.
                appendVersionToKey();
            }

            Iterator<String> keys = fontsMap.keys();
            while (keys.hasNext())
                fontKeys.put(keys.next());

        } catch (Exception ex) {
            SdkLog.debug("===ERR Failed getFontsNames :" + ex.toString());
        }
        return fontKeys;
    }
}
