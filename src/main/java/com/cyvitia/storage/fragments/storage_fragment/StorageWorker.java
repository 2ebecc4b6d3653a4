/*
 * HandlerHolder for the storage screen that only keeps a StorageCallback; StorageFragment never
 * calls it directly.
 */
package com.cyvitia.storage.fragments.storage_fragment;

import com.cyvitia.storage.mvp.HandlerHolder;

public class StorageWorker extends HandlerHolder {
  private StorageCallback callback;

  public StorageWorker(StorageCallback callback) {
    this.callback = callback;
  }
}
