/*
 * Navigation key for the storage screen: createKey returns the generated parcelable subclass, and
 * createFragment builds one StorageFragment lazily, then returns that same instance on later
 * calls.
 */
package com.cyvitia.storage.fragments.storage_fragment.key;

import com.cyvitia.storage.base.BaseFragment;
import com.cyvitia.storage.base.BaseKey;
import com.google.auto.value.AutoValue;
import com.cyvitia.storage.fragments.storage_fragment.StorageFragment;

@AutoValue
public abstract class StorageKey extends BaseKey {
  private StorageFragment fragment;

  public static StorageKey createKey() {
    return new AutoValue_StorageKey();
  }

  public StorageKey() {
    super();
  }

  @Override public BaseFragment createFragment() {
    if (fragment == null) {
      fragment = new StorageFragment();
    }
    return fragment;
  }

}
