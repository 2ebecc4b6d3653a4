/*
 * Callbacks for taps on AppCleanAdapter rows. Installed apps, downloads and any other entries each
 * get their own method, which also receives the row position.
 */
package com.cyvitia.storage.ui.appclean;

import com.cyvitia.storage.models.apps_models.AppsModel;
import com.cyvitia.storage.models.apps_models.main_model.MainModel;

public interface AppCleanListener {

    void onItemClicked(int position, MainModel model);
    void onDownloadClicked(int position, MainModel model);
    void onAppClicked(int position, AppsModel model);
}
