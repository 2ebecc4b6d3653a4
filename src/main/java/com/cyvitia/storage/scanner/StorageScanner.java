/*
 * Scans shared storage and installed apps and returns each result through an RxJava Observable
 * that does its work when subscribed. Fixed extension tables sort files into audio, image, video,
 * document, apk and log kinds. sortStorageFiles walks the whole storage root, while the other
 * walks list particular folders such as the thumbnail cache, the Android data folder, the external
 * directory and the top-level media folders. App sizes come from StorageStatsManager on Android O
 * and later, and from a reflective getPackageSizeInfo callback below that. observeStorageReport
 * and observeCombinedFiles zip several scans on new threads into one collector, and the
 * installed-app list is cached on the App singleton by loadInstalledApps.
 */
package com.cyvitia.storage.scanner;

import android.annotation.TargetApi;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.annotation.RequiresApi;

import com.cyvitia.storage.App;
import com.cyvitia.storage.models.AppDataCollection;
import com.cyvitia.storage.models.AppInfo;
import com.cyvitia.storage.models.FileGroup;
import com.cyvitia.storage.models.MyFile;
import com.cyvitia.storage.models.apps_models.AppsModel;
import com.cyvitia.storage.models.apps_models.DirModel;
import com.cyvitia.storage.models.apps_models.DownLoadModel;
import com.cyvitia.storage.models.apps_models.main_model.MainModel;
import com.cyvitia.storage.models.data_models.AppDataModel;
import com.cyvitia.storage.util.FileHelper;
import com.cyvitia.storage.util.FileUtils;
import com.cyvitia.storage.util.Logger;
import com.cyvitia.storage.scan.internal.AppsCollector;
import com.cyvitia.storage.scan.internal.InternalStorage;
import com.cyvitia.storage.scan.internal.JunkCollector;
import com.cyvitia.storage.scan.internal.StorageUsage;
import com.cyvitia.storage.scan.observer.SizeStatsObserver;
import com.cyvitia.storage.scan.result.ScanResult;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

/**
 * Holds the App singleton and builds a fresh Observable on each call, so every subscription
 * repeats its scan rather than reusing an earlier result.
 */
public class StorageScanner implements Serializable {

    private App app;

    /**
     * App.getInstance() must already return the running application when the scanner is built,
     * because loadInstalledApps reads and writes its tracker through this field.
     */
    public StorageScanner() {
        this.app = App.getInstance();
        storageData = null;
        appsData = null;
    }

    /**
     * Extensions are stored bare, with no leading dot. They are matched by exact, case-sensitive
     * HashMap lookups, so each key must equal the extension string exactly as MyFile or FileHelper
     * returns it.
     */
    private static String jpgExtension = "jpg";
    private static String jpegExtension = "jpeg";
    private static String jpeg2000Extension = "jpeg2000";
    private static String tiffExtension = "tiff";
    private static String gifExtension = "gif";
    private static String bmpExtension = "bmp";
    private static String pngExtension = "png";
    private static String ppmExtension = "ppm";
    private static String pgmExtension = "pgm";
    private static String pbmExtension = "pbm";
    private static String pnmExtension = "pnm";
    private static String webpExtension = "webp";
    private static String heifExtension = "heif";
    private static String batExtension = "bat";
    private static String bpgExtension = "bpg";

    private static String aviExtension = "avi";
    private static String asfExtension = "asf";
    private static String flvExtension = "flv";
    private static String mpgExtension = "mpg";
    private static String mp4Extension = "mp4";
    private static String wmvExtension = "wmv";
    private static String h264Extension = "H.264";
    private static String divxExtension = "divx";
    private static String mkvExtension = "mkv";

    private static String docExtension = "doc";
    private static String docxExtension = "docx";
    private static String odtExtension = "odt";
    private static String pdfExtension = "pdf";
    private static String rtfExtension = "rtf";
    private static String texExtension = "tex";
    private static String txtExtension = "txt";
    private static String wksExtension = "wks";
    private static String wpsExtension = "wps";
    private static String wpdExtension = "wpd";

    private static String apkExtension = "apk";

    private static String xlogExtension = "xlog";
    private static String tlogExtension = "tlog";
    private static String logExtension = "log";
    private static String tempExtension = "temp";
    /**
     * This key matches only when an extension lookup yields exactly the one-character string ".".
     */
    private static String dotExtension = ".";

    private static String aifExtension = "aif";
    private static String iffExtension = "iff";
    private static String m3uExtension = "m3u";
    private static String m4aExtension = "m4a";
    private static String midExtension = "mid";
    private static String mp3Extension = "mp3";
    private static String mpaExtension = "mpa";
    private static String wavExtension = "wav";
    private static String wmaExtension = "wma";
    private static String oggExtension = "ogg";
    private static String opusExtension = "opus";

    /**
     * Each of these maps is used as a set, and every value stored is true, so hasExtension amounts
     * to a key test. The maps are public, static and mutable, so a key added anywhere changes how
     * every scanner in the process classifies files.
     */
    public final static HashMap<String, Boolean> audioTypes = new HashMap<>();
    static {
        audioTypes.put(aifExtension, true);
        audioTypes.put(iffExtension, true);
        audioTypes.put(m3uExtension, true);
        audioTypes.put(m4aExtension, true);
        audioTypes.put(midExtension, true);
        audioTypes.put(mp3Extension, true);
        audioTypes.put(mpaExtension, true);
        audioTypes.put(wavExtension, true);
        audioTypes.put(wmaExtension, true);
        audioTypes.put(oggExtension, true);
        audioTypes.put(opusExtension, true);
    }
    /**
     * Image keys, used by sortStorageFiles, observeMediaCategories and the media walkers to pick
     * out pictures.
     */
    public final static HashMap<String, Boolean> imageTypes = new HashMap<>();
    static {
        imageTypes.put(jpgExtension, true);
        imageTypes.put(jpegExtension, true);
        imageTypes.put(jpeg2000Extension, true);
        imageTypes.put(tiffExtension, true);
        imageTypes.put(gifExtension, true);
        imageTypes.put(bmpExtension, true);
        imageTypes.put(pngExtension, true);
        imageTypes.put(ppmExtension, true);
        imageTypes.put(pgmExtension, true);
        imageTypes.put(pbmExtension, true);
        imageTypes.put(pnmExtension, true);
        imageTypes.put(webpExtension, true);
        imageTypes.put(heifExtension, true);
        imageTypes.put(batExtension, true);
        imageTypes.put(bpgExtension, true);
    }
    /**
     * Video keys. Together with imageTypes they form the filter in walkMediaFiles, so a file whose
     * extension is in neither map is never passed to that walker's visitor.
     */
    public final static HashMap<String, Boolean> videoTypes = new HashMap<>();
    static {
        videoTypes.put(aviExtension, true);
        videoTypes.put(asfExtension, true);
        videoTypes.put(flvExtension, true);
        videoTypes.put(mp4Extension, true);
        videoTypes.put(wmvExtension, true);
        videoTypes.put(h264Extension, true);
        videoTypes.put(divxExtension, true);
        videoTypes.put(mpgExtension, true);
        videoTypes.put(mkvExtension, true);
    }
    /**
     * Document keys, used only by the else-if chain in sortStorageFiles.
     */
    public final static HashMap<String, Boolean> documentTypes = new HashMap<>();
    static {
        documentTypes.put(docExtension, true);
        documentTypes.put(docxExtension, true);
        documentTypes.put(odtExtension, true);
        documentTypes.put(pdfExtension, true);
        documentTypes.put(rtfExtension, true);
        documentTypes.put(texExtension, true);
        documentTypes.put(rtfExtension, true);
        documentTypes.put(txtExtension, true);
        documentTypes.put(wksExtension, true);
        documentTypes.put(wpsExtension, true);
        documentTypes.put(wpdExtension, true);

    }

    /**
     * The only apk key. sortStorageFiles checks it after the media and document maps.
     */
    public final static HashMap<String, Boolean> apkTypes = new HashMap<>();
    static {
        apkTypes.put(apkExtension, true);
    }

    /**
     * Log and temp keys. In sortStorageFiles, files matching these are the only ones marked
     * selected.
     */
    public final static HashMap<String, Boolean> logTypes = new HashMap<>();
    static {
        logTypes.put(xlogExtension, true);
        logTypes.put(tempExtension, true);
        logTypes.put(dotExtension, true);
        logTypes.put(tlogExtension, true);
        logTypes.put(logExtension, true);
    }

    /**
     * These arrays hold the same extensions as the matching maps but are separate objects. A new
     * extension must be added to both, or code using the arrays and code using the maps will
     * disagree.
     */
    public static String[] audioExtensions = new String[]{aifExtension, iffExtension, m3uExtension, m4aExtension, midExtension, mp3Extension, mpaExtension, wavExtension, wmaExtension, oggExtension, opusExtension};
    public static String[] imageExtensions = new String[]{jpgExtension, jpegExtension, jpeg2000Extension, tiffExtension, gifExtension, bmpExtension, pngExtension, ppmExtension, pgmExtension, pbmExtension, pnmExtension, webpExtension, heifExtension, batExtension, bpgExtension};
    public static String[] videoExtensions = new String[]{aviExtension, asfExtension, flvExtension, mp4Extension, wmvExtension, h264Extension, divxExtension, mpgExtension, mkvExtension};
    public static String[] documentExtensions = new String[]{docExtension, docxExtension, odtExtension, pdfExtension, rtfExtension, texExtension, txtExtension, wksExtension, wpsExtension, wpdExtension};
    public static String[] apkExtensions = new String[]{apkExtension};
    public static String[] logExtensions = new String[]{xlogExtension, tempExtension, dotExtension, tlogExtension, logExtension};

    /**
     * Reset to null in the constructor. The scans build and return new objects instead of filling
     * this field.
     */
    private StorageUsage storageData = null;

    /**
     * Walks every file under the external storage root once and sorts each into the StorageUsage
     * buckets by its extension. It emits exactly one value and then completes.
     */
    public Observable<StorageUsage> observeStorage() {
        // The walk runs on whatever thread subscribes, which callers choose with subscribeOn. It
        // emits exactly one filled StorageUsage and then completes.
        return Observable.create((ObservableEmitter<StorageUsage> emitter) -> {
            emitter.onNext(sortStorageFiles(new StorageUsage()));
            emitter.onComplete();
        });
    }

    /**
     * The walk behind observeStorage and observeStorageCategories: sorts every file under the
     * external storage root into the given stats' buckets.
     */
    private <T extends StorageUsage> T sortStorageFiles(T internalStorageData) {
            // T lets observeStorageCategories pass an InternalStorage and get that same instance
            // back, filled, with no cast.
            Logger.debug("FinishedObs", "started getInternalStorage");

            // The root is Environment.getExternalStorageDirectory(), the primary shared storage,
            // so every later classification applies to files under that root.
            File internalFolder = fileAt(Environment.getExternalStorageDirectory().getPath());
            Logger.debug("FinishedObs2", "started allFilesInternal");

            // The whole recursive listing is built in memory before any file is classified, so
            // memory use grows with the number of files on the device.
            final List<File> allFilesInternal = FileUtils.listFiles(internalFolder, new String[0]);
            Logger.debug("FinishedObs2", "finished allFilesInternal");

            // A ListIterator is used so that matched entries can be removed during the loop.
            // Removing through the list itself would make the iterator throw
            // ConcurrentModificationException on its next step.
            ListIterator<File> listIterator = allFilesInternal.listIterator();
            Logger.debug("FinishedObs2", "started while loop");

            while (listIterator.hasNext()) {
                // toMyFile can return null, which the guard below handles by dropping the entry.
                final MyFile tempDataFile = FileUtils.toMyFile(listIterator.next());
                // Entries that are not plain files, or that have no extension, are removed and
                // counted nowhere.
                if (tempDataFile != null && tempDataFile.getFile() !=null && tempDataFile.getFile().isFile() && tempDataFile.getExtension() != null) {
                    // The checks run in order and the first map that contains the extension wins.
                    // The maps share no keys, so order only matters if a key is later added to two
                    // of them.
                    String ext = tempDataFile.getExtension();

                    if (hasExtension(audioTypes, ext)) {

                        internalStorageData.getAudioFiles().add(tempDataFile);
                        internalStorageData.addDocumentBytes(tempDataFile.getSize());
                        listIterator.remove();
                    } else if (hasExtension(imageTypes, ext)) {

                        internalStorageData.getCacheFiles().add(tempDataFile);
                        internalStorageData.addCacheBytes(tempDataFile.getSize());
                        listIterator.remove();
                    } else if (hasExtension(videoTypes, ext)) {

                        internalStorageData.getThumbnailFiles().add(tempDataFile);
                        internalStorageData.addMediaBytes(tempDataFile.getSize());
                        listIterator.remove();
                    } else if (hasExtension(documentTypes, ext)) {

                        internalStorageData.getSystemFiles().add(tempDataFile);
                        internalStorageData.addAudioBytes(tempDataFile.getSize());
                        listIterator.remove();
                    } else if (hasExtension(apkTypes, ext)) {

                        internalStorageData.getMediaFiles().add(tempDataFile);
                        internalStorageData.addSystemBytes(tempDataFile.getSize());
                        listIterator.remove();
                    } else if (hasExtension(logTypes, ext) || isEmptyDir(tempDataFile.getFile())) {

                        // Only this bucket is marked selected before it is returned.
                        // observeStorageReport later hands this same list to the collector's junk
                        // through getDocumentFiles.
                        tempDataFile.setSelected(true);
                        internalStorageData.getDocumentFiles().add(tempDataFile);
                        internalStorageData.addTotalBytes(tempDataFile.getSize());
                        listIterator.remove();
                    }
                }
                else
                {
                    listIterator.remove();
                }

            }



            Logger.debug("FinishedObs2", "finished while loop");
            // Returns the caller's own instance after filling it. Files that matched no map are
            // dropped with the local list, and no reference to them remains.
            return internalStorageData;
    }

    /**
     * HashMap.get returns null for an absent key and also for a null extension, so the null test
     * comes before unboxing and no NullPointerException can arise. For example, "mp3" in
     * audioTypes gives true, while "MP3" or null gives false.
     */
    private boolean hasExtension(HashMap<String, Boolean> extensions, String ext) {
        return extensions.get(ext) != null && extensions.get(ext);
    }

    /**
     * Same rule as hasExtension, but the extension comes from FileHelper rather than from MyFile's
     * extension.
     */
    private boolean hasFileExtension(HashMap<String, Boolean> extensions, File file) {
        // Used where only a raw File is at hand, so that no MyFile is built for entries that will
        // be rejected.
        String ext = FileHelper.getExtension(file);
        return extensions.get(ext) != null && extensions.get(ext);
    }

    private InternalStorage appsData = null;

    /**
     * Runs the same walk as observeStorage but fills an InternalStorage, which
     * observeCombinedFiles needs in order to build its JunkCollector.
     */
    public Observable<InternalStorage> observeStorageCategories() {
        return Observable.create((ObservableEmitter<InternalStorage> emitter) -> {
            emitter.onNext(sortStorageFiles(new InternalStorage()));
            emitter.onComplete();
        });
    }

    /**
     * Emits one FileGroup holding two lists: the non-empty entries of the Android data folder, and
     * every direct child of DCIM/.thumbnails with their summed size. The thumbnail folder is not
     * searched recursively.
     */
    public Observable<FileGroup> observeThumbnails() {
        return Observable.create((ObservableEmitter<FileGroup> emitter) -> {

            ArrayList<MyFile> androidDataFiles = listAndroidDataFiles();
            ArrayList<MyFile> thumbnails = new ArrayList<>();
            long totalSize = 0L;
            final File thumbnailDir = fileAt(Environment.getExternalStorageDirectory().getPath() + "/DCIM/.thumbnails/");
            // listFiles is called three times in this check and once more below. Each call reads
            // the directory again, and a missing or unreadable folder leaves the thumbnail list
            // empty with totalSize 0.
            if (thumbnailDir != null && thumbnailDir.exists() && thumbnailDir.isDirectory() && thumbnailDir.listFiles() != null && thumbnailDir.listFiles().length > 0) {
                File[] dirFiles = thumbnailDir.listFiles();
                for (int i = 0; i < dirFiles.length; i++) {
                    MyFile file = FileUtils.toMyFile(dirFiles[i]);
                    // Every direct child is preselected and its size added to the total. For
                    // example, children of 10 and 30 bytes give a totalSize of 40.
                    file.setSelected(true);
                    thumbnails.add(file);
                    totalSize += file.getSize();
                }
            }
            // The constructor order is Android data entries, then thumbnails, then the thumbnail
            // byte total.
            emitter.onNext(new FileGroup(androidDataFiles, thumbnails, totalSize));
        });
    }

    /**
     * Lists only the direct children of the folder. A child is dropped only when it is a directory
     * with zero entries. Plain files, and directories whose listing fails, get null from listFiles
     * and so are kept.
     */
    private ArrayList<MyFile> listAndroidDataFiles() {
        ArrayList<MyFile> androidDataFiles = new ArrayList<>();
        // The data-directory File is turned into its path by string concatenation. With the usual
        // "/data" this gives <root>/Android//data, which File treats the same as
        // <root>/Android/data.
        File androidDataDir = fileAt(Environment.getExternalStorageDirectory().getPath() +"/Android/"+Environment.getDataDirectory());
        File[] dataFiles = androidDataDir.listFiles();
        // listFiles returns null for a missing or unreadable folder, and in that case an empty
        // list is returned.
        if(dataFiles != null) {
            for(File f : dataFiles) {
                if(!isEmptyDir(f)) {
                    androidDataFiles.add(FileUtils.toMyFile(f));
                }
            }
        }

        return androidDataFiles;
    }

    /**
     * Emits the non-empty direct children of FileUtils.getExternalDir(). When StorageAvailability
     * reports no storage, or the listing fails, it emits an empty list and completes without an
     * error.
     */
    public Observable<List<MyFile>> observeExternalFiles() {
        return Observable.create((ObservableEmitter<List<MyFile>> emitter) -> {
            List<MyFile> externalFiles = new ArrayList<>();

            if (StorageAvailability.isAvailable()) {
                File externalDir = FileUtils.getExternalDir();
                File[] externalFileList = externalDir.listFiles();
                if(externalFileList != null) {
                    for (File eFile : externalFileList) {
                        if(!isEmptyDir(eFile)) {
                            externalFiles.add(FileUtils.toMyFile(eFile));
                        }
                    }
                }
            }
            emitter.onNext(externalFiles);
            emitter.onComplete();
        });
    }

    //Generate apps below Android O
    public Observable<AppDataCollection> observeAppsBelowO() {
        // Each package's sizes arrive asynchronously through an IPackageStatsObserver callback.
        // The emitter is completed from inside the callback for the last package rather than at
        // the end of this loop.
        return Observable.create((ObservableEmitter<AppDataCollection> emitter) -> {

            Logger.debug("FinishedObs", "started getAppsBelowO");

            Logger.debug("FinishedObs", "started getAppsList");
            // May return the list already cached on App by an earlier scan instead of loading the
            // apps again.
            ArrayList<AppInfo> packages = loadInstalledApps();
            Logger.debug("FinishedObs", "finish getAppsList");

            // Logs whether the subscribing thread is the main thread, since the loop below does
            // reflection and blocking work on whichever thread subscribes.
            Logger.debug("TestThread","getAppsBelowO isMainThread "+(Looper.myLooper() == Looper.getMainLooper()));
            final AppDataCollection appData = new AppDataCollection();
            if(packages != null) {
                for (int x = 0; x < packages.size(); x++) {
                    PackageManager pm = App.getInstance().getPackageManager();
                    Method getPackageSizeInfo = null;
                    try {
                        final AppInfo info = packages.get(x);
                        // Emission is tied to the callback for the last index. With three
                        // packages, only x == 2 builds an observer whose isLastItem is true.
                        final boolean isLastItem = x == packages.size() - 1;
                        // getPackageSizeInfo(String, IPackageStatsObserver) is looked up by
                        // reflection because it is not part of the public PackageManager API. A
                        // failed lookup or invoke lands in the catch blocks below and is only
                        // printed.
                        getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", new Class[]{String.class, IPackageStatsObserver.class});
                        // getLabel() is the value passed as the package name here and to
                        // cacheDirOf, and it is also the value compared with "com.whatsapp" below.
                        getPackageSizeInfo.invoke(pm, new Object[]{info.getLabel(), new SizeStatsObserver(info, isLastItem) {
                                   @Override
                                   public void onGetStatsCompleted(PackageStats stats, boolean succeed) {
                                       try {
                                           // Each callback adds all eight PackageStats sizes to
                                           // the scanned total and adds internal plus external
                                           // cache to the junk total. The model itself gets only
                                           // data, cache and code size.
                                           final long totalSum = sumTotalSize(stats);
                                           final long appSize = stats.dataSize;
                                           final long cacheSize = stats.cacheSize;
                                           final long codeSize = stats.codeSize;

                                           // cacheDirOf throws NameNotFoundException when no
                                           // context can be created for the package. That skips
                                           // this package's model and totals, but the isLastItem
                                           // check still runs afterwards.
                                           final File cacheDir = cacheDirOf(getTarget().getLabel());
                                           AppDataModel appDataModel = new AppDataModel(getTarget(), appSize, cacheSize, codeSize, cacheDir);
                                           // Flags the model whose package string is exactly
                                           // "com.whatsapp", which observeFilteredReport later
                                           // looks up by that key.
                                           if(info.getLabel().equals("com.whatsapp"))
                                           {
                                               appDataModel.setWhatsApp(true);
                                           }
                                           appData.indexModel(appDataModel);

                                           appData.addScannedSize(totalSum);
                                           appData.addJunkSize(sumCacheSize(stats));
                                       } catch (PackageManager.NameNotFoundException e) {
                                           e.printStackTrace();
                                       }
                                       // This check sits outside the try, so the last package
                                       // still triggers emission when its own model could not be
                                       // built.
                                       if(isLastItem()) {
                                           emitter.onNext(appData);
                                           emitter.onComplete();
                                           Logger.debug("FinishedObs", "Finished getAppsBelowO");
                                       }
                                   }
                                }});
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                // When no package list is available, this path emits an empty collection and
                // completes, whereas observeStorageStats raises an error in the same case.
                emitter.onNext(appData);
                emitter.onComplete();
            }
        });
    }

    /**
     * The SDK check runs when this method is called, not when the result is subscribed. It picks
     * StorageStatsManager from API 26 on, and the reflective callback path below that.
     */
    public Observable<AppDataCollection> observeAppSizes() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return observeStorageStats();
        } else {
            return observeAppsBelowO();
        }
    }

    /**
     * Sums every internal and external size field. For example, code 10, data 20, cache 5 and all
     * external fields 0 give 35.
     */
    private long sumTotalSize(PackageStats stats) {
        return stats.codeSize+stats.dataSize+stats.cacheSize+stats.externalCodeSize+stats.externalDataSize+stats.externalCacheSize+stats.externalMediaSize+stats.externalObbSize;
    }

    /**
     * Counts internal and external cache as junk. For example, a cache of 5 and an external cache
     * of 3 give 8.
     */
    private long sumCacheSize(PackageStats stats) {
        return stats.cacheSize + stats.externalCacheSize;
    }

    /**
     * Works synchronously: each package is queried in turn, and the emitter completes after the
     * loop. Packages whose query fails are skipped, and a null package list becomes onError.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public Observable<AppDataCollection> observeStorageStats() {
        return Observable.create((ObservableEmitter<AppDataCollection> emitter) -> {

            Logger.debug("FinishedObs", "started checkAndroidOStorage");
            ArrayList<AppInfo> packages = loadInstalledApps();

            final AppDataCollection appData = new AppDataCollection();

            if (packages != null) {

                long totalSize = 0L;
                for (int x = 0; x < packages.size(); x++) {
                    AppInfo info = packages.get(x);
                    Logger.debug("AppLog", "Appliation: "+info.getPackageName());
                    // buildAppDataModel returns null when the package cannot be found or its stats
                    // cannot be read, which is why each use below checks for null.
                    AppDataModel appDataModel = buildAppDataModel(info.getLabel(), info);

                    if(info.getLabel().equals("com.whatsapp") && appDataModel != null)
                    {
                        appDataModel.setWhatsApp(true);
                    }

                    if(appDataModel != null) {
                        appData.indexModel(appDataModel);
                        // Totals are kept in a local variable and set once after the loop. For
                        // example, apps of 100 and 50 bytes give setScannedSize(150), which
                        // replaces the value rather than adding to it as the callback path does.
                        totalSize += appDataModel.getTotalSize();

                        appData.addJunkSize(appDataModel.getJunkSize());
                    }
                }

                Logger.debug("FinishedObs", "Finished checkAndroidOStorage");

                appData.setScannedSize(totalSize);

                emitter.onNext(appData);
                emitter.onComplete();
            }else{
                Logger.debug("FinishedObs", "Finished Error checkAndroidOStorage");
                // Subscribers receive this Throwable through onError, and no collection is
                // emitted.
                emitter.onError(new Throwable("Error getPackages() is Null"));
            }

        });

    }

    /**
     * Identical to observeStorageStats except that every model is marked and no WhatsApp flag is
     * set.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private Observable<AppDataCollection> observeStorageStatsMarked() {
        return Observable.create((ObservableEmitter<AppDataCollection> emitter) -> {
            Logger.debug("FinishedObs", "started checkAndroidOStorage");
            ArrayList<AppInfo> packages = loadInstalledApps();

            final AppDataCollection appData = new AppDataCollection();

            if (packages != null) {
                long totalSize = 0L;
                for (int x = 0; x < packages.size(); x++) {
                    AppInfo info = packages.get(x);
                    Logger.debug("AppLog", "Appliation: "+info.getPackageName());
                    AppDataModel appDataModel = buildAppDataModel(info.getLabel(), info);
                    if(appDataModel != null) {
                        // Marking happens before indexing, so the collection only ever holds
                        // marked models from this path.
                        appDataModel.setMarked(true);
                        appData.indexModel(appDataModel);
                        totalSize += appDataModel.getTotalSize();

                        appData.addJunkSize(appDataModel.getJunkSize());
                    }
                }
                Logger.debug("FinishedObs", "Finished checkAndroidOStorage");
                appData.setScannedSize(totalSize);

                emitter.onNext(appData);
                emitter.onComplete();
            }else{
                Logger.debug("FinishedObs", "Finished Error checkAndroidOStorage");
                emitter.onError(new Throwable("Error getPackages() is Null"));
            }

        });

    }

    /**
     * The marked counterpart of observeAppsBelowO. It uses the same reflective callback and
     * last-index emission, but sets no WhatsApp flag and signals onError when the package list is
     * null.
     */
    public Observable<AppDataCollection> observeAppSizesLegacy() {
        return Observable.create((ObservableEmitter<AppDataCollection> emitter) -> {

            Logger.debug("FinishedObs", "started getAppsBelowO");

            ArrayList<AppInfo> packages = loadInstalledApps();

            Logger.debug("TestThread","getAppsBelowO isMainThread "+(Looper.myLooper() == Looper.getMainLooper()));

            final AppDataCollection appData = new AppDataCollection();
            if(packages != null) {
                for (int x = 0; x < packages.size(); x++) {
                    PackageManager pm = App.getInstance().getPackageManager();
                    Method getPackageSizeInfo = null;
                    try {
                        final AppInfo info = packages.get(x);
                        final boolean isLastItem = x == packages.size() - 1;
                        getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", new Class[]{String.class, IPackageStatsObserver.class});
                        getPackageSizeInfo.invoke(pm, new Object[]{info.getLabel(), new SizeStatsObserver(info, isLastItem) {
                                    @Override
                                    public void onGetStatsCompleted(PackageStats stats, boolean succeed) {
                                        try {
                                            final long totalSum = sumTotalSize(stats);
                                            final long appSize = stats.dataSize;
                                            final long cacheSize = stats.cacheSize;
                                            final long codeSize = stats.codeSize;

                                            final File cacheDir = cacheDirOf(getTarget().getLabel());
                                            AppDataModel appDataModel = new AppDataModel(getTarget(), appSize, cacheSize, codeSize, cacheDir);
                                            // Every model from this path is marked, matching
                                            // observeStorageStatsMarked, so observeAppSizesCompat
                                            // yields marked models at any API level.
                                            appDataModel.setMarked(true);

                                            appData.indexModel(appDataModel);

                                            appData.addScannedSize(totalSum);
                                            appData.addJunkSize(sumCacheSize(stats));
                                        } catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                        }

                                        if(isLastItem()) {
                                            emitter.onNext(appData);
                                            emitter.onComplete();
                                            Logger.debug("FinishedObs", "Finished getAppsBelowO");
                                        }
                                    }
                                }});
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                emitter.onError(new Throwable("getPackages() is Null"));
            }

        });

    }

    /**
     * Queries StorageStatsManager on UUID_DEFAULT once for each volume whose getUuid() is null,
     * which the platform reports for the primary volume. If no volume matches, an unfilled
     * AppDataModel is returned. A failed lookup or read returns null instead.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private AppDataModel buildAppDataModel(String packagename, AppInfo info) {

        StorageStatsManager storageStatsManager = (StorageStatsManager)App.getInstance().getSystemService(Context.STORAGE_STATS_SERVICE);
        StorageManager storageManager = (StorageManager) App.getInstance().getSystemService(Context.STORAGE_SERVICE);
        // The volume list is used only to decide whether the default-UUID query runs. The queried
        // UUID is always StorageManager.UUID_DEFAULT, whatever volume is found.
        List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();

        UserHandle user = android.os.Process.myUserHandle();

        AppDataModel appDataModel = new AppDataModel();

        // only the primary volume (no UUID) is queried
        for (StorageVolume volume:storageVolumes) {
            if (volume.getUuid() == null) {
                UUID uuid = StorageManager.UUID_DEFAULT;
                try {
                    StorageStats stats = storageStatsManager.queryStatsForPackage(uuid, packagename, user);

                    // The model receives app, data and cache bytes plus the package's cache
                    // directory, which cacheDirOf finds through a package context.
                    appDataModel.setStats(info, stats.getAppBytes(), stats.getDataBytes(), stats.getCacheBytes(), cacheDirOf(packagename));
                } catch (PackageManager.NameNotFoundException e) {
                    // log the error
                    e.printStackTrace();
                    // null tells the callers to skip this package entirely rather than index an
                    // empty model.
                    return null;
                } catch (IOException e) {
                    // log the error
                    e.printStackTrace();
                    return null;
                }
            }
        }

        return appDataModel;
    }

    /**
     * createPackageContext with CONTEXT_IGNORE_SECURITY builds a Context for another installed
     * package, and getCacheDir on it returns that package's cache path. An unknown package name
     * throws NameNotFoundException to the caller.
     */
    private File cacheDirOf(String packagename) throws PackageManager.NameNotFoundException {

        return App.getInstance().createPackageContext(packagename, Context.CONTEXT_IGNORE_SECURITY).getCacheDir();
    }

    /**
     * Chooses between the two marked app-size scans by the same API-26 check as observeAppSizes.
     */
    public Observable<AppDataCollection> observeAppSizesCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return observeStorageStatsMarked();
        } else {
            return observeAppSizesLegacy();
        }
    }

    public Observable<AppsCollector> observeStorageReport() {

        // Each source is subscribed on its own new thread. zip waits for one item from each
        // source, and the combiner runs on whichever thread delivers the last of the three. Every
        // source here emits once, so the result is a single AppsCollector.
        return Observable.zip(observeAppSizes().subscribeOn(Schedulers.newThread()),
                observeStorage().subscribeOn(Schedulers.newThread()),
                observeThumbnails().subscribeOn(Schedulers.newThread()),
                (AppDataCollection appData, StorageUsage storageData, FileGroup thumbnailData) -> {

            AppsCollector appsCollector = new AppsCollector(storageData, appData);
            Logger.debug("FinishedObs", "start combine data");

            // Only entries with a positive size are given to the collector. Zero-byte files and
            // entries whose size reads as 0 are left out.
            for (MyFile file : thumbnailData.getFiles()) {
                if (file.getSize() > 0) {
                    appsCollector.addAppFile(file);
                }
            }

            Logger.debug("FinishedObs", "finish combine data");

            // Sorting uses the models' own Comparable ordering, applied after all files are added
            // so that the added files count.
            Collections.sort(appsCollector.getAppsModel().getModels());

            // This is the list filled by the log and temp branch of observeStorage. The cast only
            // works if StorageUsage hands back an ArrayList, or a ClassCastException is thrown.
            ArrayList<MyFile> junkFiles = (ArrayList<MyFile>) storageData.getDocumentFiles();
            // The byte total paired with the selected log and temp files, so the junk size matches
            // the files being handed over.
            long junkBytes = storageData.getTotalBytes();
            ArrayList<MyFile> junkDirs = thumbnailData.getDirectories();
            long dirsBytes = thumbnailData.getSize();

            appsCollector.addJunk(junkFiles, junkBytes);

            // The directory list and its byte total are added straight into the junk model's
            // collections, after addJunk has run.
            appsCollector.getJunkModel().getByPackage().addAll(junkDirs);
            appsCollector.getJunkModel().addJunkSize(dirsBytes);

            return appsCollector;
        });
    }

    /**
     * Expects a collector from observeStorageReport. It adds the Android data entries, may attach
     * audio to the WhatsApp model, sorts again, and emits once. A null collector becomes onError.
     */
    public Observable<AppsCollector> observeFilteredReport(AppsCollector appsCollector) {

        return Observable.create((ObservableEmitter<AppsCollector> emitter) -> {

            if(appsCollector != null) {
                // The Android data folder is listed again on each call, so files added since the
                // first scan are included.
                ArrayList<MyFile> androidDataFiles = listAndroidDataFiles();
                for (MyFile file : androidDataFiles) {
                    if (file.getSize() > 0) {
                        appsCollector.addAppFile(file);
                    }
                }


                // The WhatsApp step runs only when the collector reports that its app data has not
                // changed.
                if(!appsCollector.isAppDataChanged()) {
                    if (appsCollector.getStats().getAudioFiles().size() > 0 && appsCollector.getAppsModel().getByPackage().get("com.whatsapp") != null) {
                        AppDataModel appDataModel = appsCollector.getAppsModel().getByPackage().get("com.whatsapp");
                        // The whole audio list from the storage walk is given to the WhatsApp
                        // model, not only files under a WhatsApp folder, and it is then added to
                        // the model list again.
                        appDataModel.setAudioFiles((ArrayList<MyFile>) appsCollector.getStats().getAudioFiles());
                        appsCollector.getAppsModel().addModel(appDataModel);
                    }
                }

                // Sorted again because the files and the model added above can change the
                // ordering.
                Collections.sort(appsCollector.getAppsModel().getModels());

                emitter.onNext(appsCollector);
                emitter.onComplete();
            }
            else
            {
                emitter.onError(new Throwable("InternalStorageData is null!"));
            }
        });
    }

    /**
     * Zips the InternalStorage walk with the external listing, each on its own new thread, into
     * one JunkCollector. The lambda takes a raw List, which is why the loop below casts it.
     */
    public Observable<JunkCollector> observeCombinedFiles() {

        return Observable.zip(observeStorageCategories().subscribeOn(Schedulers.newThread()),
                observeExternalFiles().subscribeOn(Schedulers.newThread()),
                (InternalStorage internalData, List externalFiles) -> {
                    JunkCollector junkFiles = new JunkCollector(internalData);
                    for(MyFile file : (List<MyFile>)externalFiles) {
                        // Each external entry is added as a folder, whether it is a file or a
                        // directory.
                        junkFiles.addFolder(file);
                    }

                    // The selected log and temp files from the walk become the collector's junk.
                    // The cast needs getDocumentFiles to return an ArrayList, as in
                    // observeStorageReport.
                    junkFiles.addJunkFiles((ArrayList<MyFile>) internalData.getDocumentFiles());

                    return junkFiles;
                });
    }

    public Observable<ScanResult> observeMediaCategories(AppDataCollection appData)
    {

        return Observable.create((ObservableEmitter<ScanResult> emitter) -> {
            // Only the root's direct children are checked here. Recursion happens inside the named
            // folders and the app folders.
            final File rootDir = fileAt(Environment.getExternalStorageDirectory().getPath());

            final ScanResult scanResult = new ScanResult();

            final DirModel imagesDir = new DirModel("Images");
            final DirModel videosDir = new DirModel("Videos");
            final DirModel musicDir = new DirModel("Music");
            final DownLoadModel downloadsDir = new DownLoadModel("Downloads");

            final ArrayList<MainModel> images = new ArrayList<>();
            final ArrayList<MainModel> videos = new ArrayList<>();
            final ArrayList<MainModel> music = new ArrayList<>();
            final ArrayList<AppsModel> appsList = new ArrayList<>();

            // The root is listed twice, once for the null check and once for the loop.
            if(isExistingDir(rootDir) && rootDir.listFiles() != null
            ) {
                File[] parentFiles = rootDir.listFiles();
                for (int i = 0; i < parentFiles.length; i++) {
                    File f = parentFiles[i];
                    // Folder names are matched exactly and case-sensitively, so a folder named
                    // "dcim" falls through to the app-folder lookup instead.
                    if (isExistingDir(f) && hasName(f, "DCIM")) {
                        // DCIM gets two models with the same name so that its images and videos
                        // can be counted separately while sharing one walk.
                        final MainModel imageModel = new MainModel("DCIM");
                        final MainModel videoModel = new MainModel("DCIM");

                        walkMediaFiles(f, new FileVisitor() {
                            @Override
                            public void onFile(MyFile file) {
                                if(hasExtension(imageTypes, file.getExtension()))
                                {
                                    imageModel.getFiles().add(file);
                                    imageModel.addSize(file.getSize());
                                }

                                if(hasExtension(videoTypes, file.getExtension()))
                                {
                                    videoModel.getFiles().add(file);
                                    videoModel.addSize(file.getSize());
                                }
                            }
                        });

                        // Only non-empty models are added, and each adds its size to the parent
                        // directory total. For example, DCIM images of 2 MB and 1 MB add 3 MB to
                        // imagesDir.
                        if(imageModel.getFiles().size() > 0) {
                            images.add(imageModel);
                            imagesDir.addSize(imageModel.getSize());
                        }
                        if(videoModel.getFiles().size() > 0) {
                            videos.add(videoModel);
                            videosDir.addSize(videoModel.getSize());
                        }
                    } else {
                        // The Movies check is a separate if, so a Movies folder also runs through
                        // the chain below. Since it matches none of those names, it reaches the
                        // app-folder lookup in the final else.
                        if (isExistingDir(f) && hasName(f, "Movies")) {
                            final MainModel videoModel = new MainModel("Movies");

                            walkMediaFiles(f, new FileVisitor() {
                                @Override
                                public void onFile(MyFile file) {
                                    if (hasExtension(videoTypes, file.getExtension())) {
                                        videoModel.getFiles().add(file);
                                        videoModel.addSize(file.getSize());
                                    }
                                }
                            });
                            if (videoModel.getFiles().size() > 0) {
                                videos.add(videoModel);
                                videosDir.addSize(videoModel.getSize());
                            }
                        }
                        if (isExistingDir(f) && hasName(f, "Pictures")) {
                            // Pictures is listed one level deep. Subfolders are sorted by name
                            // into app, Facebook, Screenshots or generic folders, and loose image
                            // files go into one "Pictures" model.
                            final File[] fileList = f.listFiles();
                            if( fileList != null && fileList.length > 0) {
                                final MainModel imageModel = new MainModel("Pictures");
                                for (int x = 0; x < fileList.length; x++) {
                                    File file = fileList[x];
                                    if (file.isDirectory()) {
                                        // A subfolder whose name is a key in getByName is treated
                                        // as that app's media folder.
                                        if (appData.getByName().get(file.getName()) != null) {
                                            addAppsFolder(file, appData, new AppsFolderListener() {
                                                @Override
                                                public void onAppsModel(AppsModel apps) {
                                                    appsList.add(apps);
                                                }
                                            });
                                        } else if (file.getName().equals("facebook")) {
                                            //Filter Facebook Image
                                            if (appData.getByName().get("Facebook") != null) {
                                                // A "facebook" folder is credited to the app named
                                                // "Facebook" when one exists. It is passed as
                                                // fileList[x], which is the same File as file.
                                                addNamedAppsFolder(fileList[x], appData, "Facebook", new AppsFolderListener() {
                                                    @Override
                                                    public void onAppsModel(AppsModel apps) {
                                                        appsList.add(apps);
                                                    }
                                                });
                                            } else if (appData.getByName().get("Lite") != null) {
                                                // "Lite" is used only when no "Facebook" entry
                                                // exists. If neither exists, the folder is not
                                                // counted at all.
                                                addNamedAppsFolder(fileList[x], appData, "Lite", new AppsFolderListener() {
                                                    @Override
                                                    public void onAppsModel(AppsModel apps) {
                                                        appsList.add(apps);
                                                    }
                                                });
                                            }
                                        } else if(file.getName().equals("Screenshots")){
                                            final MainModel folderModel = new MainModel("Screenshots");

                                            // forEachFile does not recurse, so images in
                                            // subfolders of Screenshots are not counted.
                                            forEachFile(file, new FileVisitor() {
                                                @Override
                                                public void onFile(MyFile tempFile) {
                                                    if(hasExtension(imageTypes, tempFile.getExtension())) {
                                                        folderModel.getFiles().add(tempFile);
                                                        folderModel.addSize(tempFile.getSize());
                                                    }
                                                }
                                            });

                                            if (folderModel.getFiles().size() > 0) {
                                                images.add(folderModel);
                                                imagesDir.addSize(folderModel.getSize());
                                            }
                                        } else {
                                            final MainModel folderImages = new MainModel(file.getName());
                                            final MainModel folderVideos = new MainModel(file.getName());

                                            // Any other subfolder is walked in full, and this
                                            // visitor filters for images and videos. Its parameter
                                            // shadows the outer loop's file.
                                            walkAllFiles(file, new FileVisitor() {
                                                @Override
                                                public void onFile(MyFile file) {
                                                    if (hasExtension(imageTypes, file.getExtension())) {
                                                        folderImages.getFiles().add(file);
                                                        folderImages.addSize(file.getSize());
                                                    }

                                                    if (hasExtension(videoTypes, file.getExtension())) {
                                                        folderVideos.getFiles().add(file);
                                                        folderVideos.addSize(file.getSize());
                                                    }
                                                }
                                            });
                                            if(folderImages.getFiles().size() > 0) {
                                                images.add(folderImages);
                                                imagesDir.addSize(folderImages.getSize());
                                            }
                                            if(folderVideos.getFiles().size() > 0) {
                                                videos.add(folderVideos);
                                                videosDir.addSize(folderVideos.getSize());
                                            }
                                        }
                                    } else {
                                        // hasFileExtension works on the raw File, so a MyFile is
                                        // created only for files that match.
                                        if(hasFileExtension(imageTypes, file)) {
                                            MyFile pictureFile = FileUtils.toMyFile(file);
                                            imageModel.getFiles().add(pictureFile);
                                            imageModel.addSize(pictureFile.getSize());
                                        }
                                    }
                                }

                                // The loose-image model is added only once the whole Pictures
                                // listing is done, and only if it holds files.
                                if (imageModel.getFiles().size() > 0) {
                                    images.add(imageModel);
                                    imagesDir.addSize(imageModel.getSize());
                                }
                            }
                        } else if (isExistingDir(f) && hasName(f, "Music")) {
                            final MainModel musicModel = new MainModel("Music");
                            // Only the direct children of Music are checked, and only audio
                            // extensions are kept.
                            forEachFile(f, new FileVisitor() {
                                @Override
                                public void onFile(MyFile file) {
                                    if(hasExtension(audioTypes, file.getExtension())) {
                                        musicModel.getFiles().add(file);
                                        musicModel.addSize(file.getSize());
                                    }
                                }
                            });
                            if (musicModel.getFiles().size() > 0) {
                                music.add(musicModel);
                                musicDir.addSize(musicModel.getSize());
                            }
                        } else if (isExistingDir(f) && hasName(f,"Ringtones")) {
                            // Ringtones are added to the same music list and total as Music.
                            final MainModel ringtoneModel = new MainModel("Ringtones");
                            forEachFile(f, new FileVisitor() {
                                @Override
                                public void onFile(MyFile file) {
                                    if(hasExtension(audioTypes, file.getExtension())) {
                                        ringtoneModel.getFiles().add(file);
                                        ringtoneModel.addSize(file.getSize());
                                    }
                                }
                            });
                            if (ringtoneModel.getFiles().size() > 0) {
                                music.add(ringtoneModel);
                                musicDir.addSize(ringtoneModel.getSize());
                            }
                        } else if (isExistingDir(f) && hasName(f, "Download")) {
                            // Every direct child of Download is kept whatever its type, and
                            // subfolders are included because forEachFile passes them on too.
                            final DownLoadModel downloadModel = new DownLoadModel("Downloads");
                            forEachFile(f, new FileVisitor() {
                                @Override
                                public void onFile(MyFile file) {
                                    downloadModel.getFiles().add(file);
                                    downloadModel.addSize(file.getSize());
                                }
                            });
                            if (downloadModel.getFiles().size() > 0) {
                                // The files and size are merged into the single downloadsDir
                                // rather than added as a child model.
                                downloadsDir.addFiles(downloadModel.getFiles());
                                downloadsDir.addSize(downloadModel.getSize());
                            }
                        } else {
                            // Any other top-level folder counts only when its exact name is a key
                            // in appData.getByName().
                            if(appData.getByName().get(f.getName()) != null) {
                                addAppsFolder(f, appData, new AppsFolderListener() {
                                    @Override
                                    public void onAppsModel(AppsModel apps) {
                                        appsList.add(apps);
                                    }
                                });
                            }
                        }
                    }
                }
            }

            // Children are attached after the loop, once every folder has added its size to the
            // parent totals.
            imagesDir.setChildren(images);
            videosDir.setChildren(videos);
            musicDir.setChildren(music);

            scanResult.populate(imagesDir, videosDir, musicDir, downloadsDir, appsList);

            emitter.onNext(scanResult);
            emitter.onComplete();
        });
    }

    /**
     * Visits only the direct children, directories included, with no filtering. The caller must
     * pass a readable directory: listFiles returns null otherwise, and the for-each would then
     * throw NullPointerException.
     */
    public void forEachFile(File f, FileVisitor visitor) {
        File[] files = f.listFiles();
        for(File file : files) {
            MyFile tempFile = FileUtils.toMyFile(file);
            visitor.onFile(tempFile);
        }
    }

    /**
     * The listener is called only when at least one image or video folder was found, so empty app
     * folders never reach appsList.
     */
    public void addAppsFolder(File folder, AppDataCollection appData, AppsFolderListener listener) {
        AppsModel apps = buildAppsModel(folder, appData);
        if(apps.getFolders().size() > 0) {
            listener.onAppsModel(apps);
        }
    }

    public void addNamedAppsFolder(File folder, AppDataCollection appData, String name, AppsFolderListener listener) {
        AppsModel apps = buildNamedAppsModel(folder, appData, name);
        if(apps.getFolders().size() > 0) {
            listener.onAppsModel(apps);
        }
    }

    /**
     * Looks up the app by the folder's own name. buildAppsModelFromFiles dereferences the result,
     * so the name must be a key in getByName, which every caller checks first.
     */
    public AppsModel buildAppsModel(File file, AppDataCollection data) {
        final MyFile appFile = FileUtils.toMyFile(file);
        AppDataModel appData = data.getByName().get(appFile.getName());
        return buildAppsModelFromFiles(appData, appFile);
    }

    /**
     * Same as buildAppsModel, but the app is found by the given name instead of the folder name,
     * which lets a "facebook" folder map to "Facebook" or "Lite".
     */
    public AppsModel buildNamedAppsModel(File file, AppDataCollection data, String name) {
        final MyFile appFile = FileUtils.toMyFile(file);
        AppDataModel appData = data.getByName().get(name);
        return buildAppsModelFromFiles(appData, appFile);
    }

    /**
     * Builds up to two sub-models named "<package>/Images" and "<package>/Videos". The app's size
     * is the sum of the ones included. For example, images totalling 300 bytes and no videos give
     * one folder and a size of 300.
     */
    private AppsModel buildAppsModelFromFiles(AppDataModel appData, MyFile appFile) {
        final MainModel imageModel = new MainModel(appData.getAppInfo().getPackageName()+"/Images");
        final MainModel videoModel = new MainModel(appData.getAppInfo().getPackageName()+"/Videos");

        walkMediaFiles(appFile.getFile(), new FileVisitor() {
            @Override
            public void onFile(MyFile file) {
                if(hasExtension(imageTypes, file.getExtension()))
                {
                    imageModel.getFiles().add(file);
                    imageModel.addSize(file.getSize());
                }

                if(hasExtension(videoTypes, file.getExtension()))
                {
                    videoModel.getFiles().add(file);
                    videoModel.addSize(file.getSize());
                }
            }
        });

        final AppsModel apps = new AppsModel(appData, appData.getAppInfo().getPackageName());
        if(imageModel.getFiles().size() > 0) {
            apps.getFolders().add(imageModel);
            apps.addSize(imageModel.getSize());
        }

        if(videoModel.getFiles().size() > 0) {
            apps.getFolders().add(videoModel);
            apps.addSize(videoModel.getSize());
        }

        return apps;
    }

    /**
     * Recurses depth-first, calling the visitor only for files with an image or video extension.
     * Directories named in ScanResult.IGNORED_DIRS are skipped, and recursion depth follows
     * directory depth.
     */
    public void walkMediaFiles(File f, FileVisitor visitor) {
        if (f != null  && f.isDirectory() && f.listFiles() != null && f.listFiles().length > 0) {
            for (File m_file : f.listFiles()) {
                if (m_file != null) {
                    MyFile tempFile = FileUtils.toMyFile(m_file);
                    if(m_file.isFile() &&
                            (hasExtension(imageTypes, tempFile.getExtension()) || hasExtension(videoTypes, tempFile.getExtension())))
                    {
                        visitor.onFile(tempFile);
                    }
                    else if (m_file.isDirectory() && ScanResult.IGNORED_DIRS.get(m_file.getName()) == null) {
                        walkMediaFiles(m_file, visitor);
                    }
                }
            }
        }
    }

    /**
     * Same walk as walkMediaFiles, but every file is passed to the visitor and the visitor does
     * the filtering.
     */
    public void walkAllFiles(File f, FileVisitor visitor) {
        if (f != null  && f.isDirectory() && f.listFiles() != null && f.listFiles().length > 0) {
            for (File m_file : f.listFiles()) {
                if (m_file != null) {
                    MyFile tempFile = FileUtils.toMyFile(m_file);
                    if(m_file.isFile())
                    {
                        visitor.onFile(tempFile);
                    }
                    else if (m_file.isDirectory() && ScanResult.IGNORED_DIRS.get(m_file.getName()) == null) {
                        walkAllFiles(m_file, visitor);
                    }
                }
            }
        }
    }

    /**
     * Exact, case-sensitive comparison of the last path segment.
     */
    private boolean hasName(File file, String name) {
        return file.getName().equals(name);
    }

    /**
     * isDirectory returns false for a missing path, so a true result also means the directory
     * exists.
     */
    private boolean isExistingDir(File file) {
        return file != null && file.isDirectory();
    }


    /**
     * True only for a directory that lists zero entries. Plain files, missing paths and unreadable
     * directories all get null from listFiles and so return false.
     */
    private boolean isEmptyDir(File dir) {
        File[] entries = dir.listFiles();
        return entries != null && entries.length == 0;
    }

    /**
     * Always returns a new File and never null, whether or not the path exists, so callers must
     * check existence themselves.
     */
    public File fileAt(String filePath) {
        return new File(filePath);
    }

    /**
     * The first call loads the apps synchronously and stores the tracker on App. Later calls
     * return getApps() from that stored tracker instead of loading again.
     */
    private ArrayList<AppInfo> loadInstalledApps() {
        ArrayList<AppInfo> installedApps;
        if(app.getInstalledAppTracker() != null) {
            installedApps = app.getInstalledAppTracker().getApps();
        } else {
            InstalledAppTracker appLoader = new InstalledAppTracker(App.getInstance());
            installedApps = appLoader.loadApps();
            app.setInstalledAppTracker(appLoader);
        }
        return installedApps;
    }

    /**
     * Receives an AppsModel only when it holds at least one media folder.
     */
    interface AppsFolderListener {
        void onAppsModel(AppsModel apps);
    }
    /**
     * Called once for each file a walker or forEachFile passes on.
     */
    interface FileVisitor {
        void onFile(MyFile file);
    }
}
