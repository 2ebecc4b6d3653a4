/*
 * Empty callback contract that StorageWorker keeps a reference to.
 */
package com.cyvitia.storage.fragments.storage_fragment;

public interface StorageCallback {
}
