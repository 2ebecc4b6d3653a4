package com.cyvitia.storage.scanner;

import static org.junit.Assert.assertEquals;

import com.cyvitia.storage.host.Phone;
import com.cyvitia.storage.models.data_models.CleanDataModel;
import com.cyvitia.storage.models.data_models.OtherItem;
import com.cyvitia.storage.scan.internal.JunkCollector;
import com.cyvitia.storage.scan.internal.AppsCollector;
import com.cyvitia.storage.scan.internal.StorageUsage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scanner's rules: which file goes to which category, junk, and app sizes. */
@RunWith(RobolectricTestRunner.class)
public class StorageScannerTest {

  @Before
  public void layOutPhone() throws Exception {
    Phone.addPrimaryVolume();
    Phone.installApp("com.example.notes", "Notes", 1000, 200, 30);
    Phone.file("DCIM/Camera/a.jpg", 300);
    Phone.file("Movies/m.mkv", 700);
    Phone.file("Music/song.mp3", 400);
    Phone.file("Documents/notes.txt", 50);
    Phone.file("Download/setup.apk", 500);
    Phone.file("Documents/app.log", 9);
    Phone.file("DCIM/.thumbnails/t1.jpg", 20);
    Phone.file("Android/data/com.example.notes/files/cache.bin", 70);
  }

  @Test
  public void reportSortsFilesIntoCategoriesAndJunk() {
    AppsCollector report = new StorageScanner().observeStorageReport().blockingFirst();
    StorageUsage stats = report.getStats();
    // Images, music, videos, documents and apks each in their own total; the thumbnail folder is
    // an image too, and counted again as junk.
    assertEquals(320, stats.getCacheBytes());
    assertEquals(400, stats.getDocumentBytes());
    assertEquals(700, stats.getMediaBytes());
    assertEquals(50, stats.getAudioBytes());
    assertEquals(500, stats.getSystemBytes());
    assertEquals(1230, stats.getUnknownBytes());
    // The rest of the volume, as the Home screen's others bar shows it.
    assertEquals(stats.getCapacity() - (320 + 400 + 700 + 50 + 500 + 1230), stats.getFreeBytes());
    assertEquals(9 + 20, report.getJunkModel().getSize());
    assertEquals(2, report.getJunkModel().getFiles().size());
    // The app with a data folder is listed with the folder's files.
    assertEquals(2, report.getItems().size());
    assertEquals(70, report.getItems().get(1).getSize());
  }

  @Test
  public void snapshotListsJunkThenEachFolderWithFiles() {
    JunkCollector snapshot = new StorageScanner().observeCombinedFiles().blockingFirst();
    List<CleanDataModel> rows = snapshot.getModels();
    assertEquals(9, rows.get(0).getSize());
    Set<String> folders = new HashSet<>();
    for (CleanDataModel row : rows.subList(1, rows.size())) folders.add(((OtherItem) row).getName());
    assertEquals(new HashSet<>(Arrays.asList("Android", "DCIM", "Documents", "Download", "Movies", "Music")), folders);
  }
}
