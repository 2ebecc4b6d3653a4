/*
 * Told of each toggle tap with the row position and the model, whose checked flag has already been
 * flipped.
 */
package com.cyvitia.storage.ui.storage;

import com.cyvitia.storage.models.data_models.AppDataModel;

public interface StorageToggleListener {
    void onItemToggled(int position, AppDataModel appDataModel);
}
