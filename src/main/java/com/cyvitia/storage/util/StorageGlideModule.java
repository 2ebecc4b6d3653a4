package com.cyvitia.storage.util;

import com.cyvitia.storage.util.AppGlideModule;

/**
 * Application-level Glide module of this app.
 */
public final class StorageGlideModule extends AppGlideModule {
}
