/*
 * Navigation key for the start screen; create returns its Parcelable form and createFragment
 * supplies the screen.
 */
package com.cyvitia.storage.fragments.start_cleaner_fragment.key;

import com.cyvitia.storage.base.BaseFragment;
import com.cyvitia.storage.base.BaseKey;
import com.cyvitia.storage.fragments.start_cleaner_fragment.StartCleanerFragment;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class StartKey extends BaseKey {
    public static StartKey create() {
        return new AutoValue_StartKey();
    }

    @Override protected BaseFragment createFragment() {
        // Unlike MediaKey, this builds a new StartCleanerFragment on every call instead of caching
        // one.
        return new StartCleanerFragment();
    }
}
