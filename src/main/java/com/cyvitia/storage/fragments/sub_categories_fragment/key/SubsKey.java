/*
 * Navigation key for the sub-categories screen that builds its fragment lazily and keeps it, so
 * repeated createFragment calls on one key instance return the same SubCategoriesFragment.
 */
package com.cyvitia.storage.fragments.sub_categories_fragment.key;

import com.cyvitia.storage.base.BaseFragment;
import com.cyvitia.storage.base.BaseKey;
import com.google.auto.value.AutoValue;
import com.cyvitia.storage.fragments.sub_categories_fragment.SubCategoriesFragment;

@AutoValue
public abstract class SubsKey extends BaseKey {
    private SubCategoriesFragment cache;

    public static SubsKey create() {
        return new AutoValue_SubsKey();
    }

    public SubCategoriesFragment getOrCreateCache() {
        // The fragment is created on first use only; the cache is not written to a parcel, so a
        // restored key starts empty.
        if (cache == null) {
            cache = new SubCategoriesFragment();
        }
        return cache;
    }

    @Override
    public BaseFragment createFragment() {
        return getOrCreateCache();
    }
}
