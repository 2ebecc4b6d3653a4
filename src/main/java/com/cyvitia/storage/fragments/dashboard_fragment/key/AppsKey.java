/*
 * Navigation key whose createFragment builds an AppsFragment on first call and hands back that
 * same instance on every later call made on this key; create() returns an AutoValue_AppsKey.
 */
package com.cyvitia.storage.fragments.dashboard_fragment.key;

import com.cyvitia.storage.base.BaseFragment;
import com.cyvitia.storage.base.BaseKey;
import com.cyvitia.storage.fragments.dashboard_fragment.AppsFragment;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class AppsKey extends BaseKey {

    private AppsFragment fragment;

    public static AppsKey create() {
        return new AutoValue_AppsKey();
    }

    @Override
    public BaseFragment createFragment() {
        if (fragment == null)
            fragment = new AppsFragment();

        return fragment;
    }

}
