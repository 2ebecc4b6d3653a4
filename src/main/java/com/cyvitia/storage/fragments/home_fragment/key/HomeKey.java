/*
 * Key for the home screen. create() builds the parcelable subclass, and createFragment returns a
 * new HomeFragment on every call.
 */
package com.cyvitia.storage.fragments.home_fragment.key;

import com.cyvitia.storage.base.BaseFragment;
import com.cyvitia.storage.base.BaseKey;
import com.cyvitia.storage.fragments.home_fragment.HomeFragment;
import com.google.auto.value.AutoValue;

/**
 * 页面key
 */

@AutoValue
public abstract class HomeKey extends BaseKey {
  public static HomeKey create() {
    return new AutoValue_HomeKey();
  }

  @Override
  protected BaseFragment createFragment() {
    return new HomeFragment();
  }
}
