/*
 * Checks MediaPresenter.prepareDelete on a three-file folder where two files are selected and one
 * of them vanished before deletion: only a.jpg's bytes count as freed, and the vanished file comes
 * back among the kept files, unselected.
 */
package com.cyvitia.storage.fragments.media_fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cyvitia.storage.host.Phone;
import com.cyvitia.storage.models.DeleteResult;
import com.cyvitia.storage.models.MyFile;
import com.cyvitia.storage.models.apps_models.main_model.MainModel;
import com.cyvitia.storage.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;

/** What Delete keeps: unselected files, and selected ones that could not be deleted. */
@RunWith(RobolectricTestRunner.class)
public class MediaPresenterTest {

  @Test
  public void deleteFreesWhatWentAndKeepsTheRestUnselected() throws Exception {
    MainModel folder = new MainModel("DCIM");
    File gone = Phone.file("DCIM/gone.jpg", 10);
    for (String name : new String[] {"a.jpg", "b.jpg", "gone.jpg"}) {
      // Sizes are ten bytes per name character: a.jpg and b.jpg 50, gone.jpg 80, overwriting the
      // 10 bytes written before.
      folder.getFiles().add(FileUtils.toMyFile(Phone.file("DCIM/" + name, 10 * name.length())));
    }
    HashMap<Integer, MyFile> selected = new HashMap<>();
    for (int i : new int[] {0, 2}) {
      MyFile copy = (MyFile) folder.getFiles().get(i).clone();
      copy.setSelected(true);
      selected.put(i, copy);
    }
    // Removing gone.jpg after it was selected makes its delete fail, so only a.jpg's 50 bytes are
    // freed.
    gone.delete();

    DeleteResult result = new MediaPresenter(null).prepareDelete(selected, folder).blockingGet();

    assertEquals(50, result.getTotalSize());
    assertEquals(2, result.getKeptFiles().size());
    assertEquals("b.jpg", result.getKeptFiles().get(0).getName());
    assertEquals("gone.jpg", result.getFailedFiles().get(0).getName());
    assertFalse(result.getFailedFiles().get(0).isSelected());
  }
}
