package com.cyvitia.storage.util;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Application-level Glide module of this app.
 */
public final class StorageGlideModule extends AppGlideModule {
}
