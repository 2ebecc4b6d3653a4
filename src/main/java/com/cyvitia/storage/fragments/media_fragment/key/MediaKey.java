/*
 * Navigation key for the media screen: create returns a Parcelable key, and createFragment hands
 * the navigation layer the screen's fragment.
 */
package com.cyvitia.storage.fragments.media_fragment.key;

import com.cyvitia.storage.base.BaseFragment;
import com.cyvitia.storage.base.BaseKey;
import com.cyvitia.storage.fragments.media_fragment.MediaFragment;
import com.google.auto.value.AutoValue;

@AutoValue
public abstract class MediaKey extends BaseKey {
    public static MediaKey create() {
        return new AutoValue_MediaKey();
    }
    
    /**
     * Stays null until the first createFragment call on this key instance fills it.
     */
    private MediaFragment fragment;

    // The fragment is created once and reused for this key.
    @Override public BaseFragment createFragment() {
        if (fragment == null) {
            fragment = new MediaFragment();
        }
        return fragment;
    }
}
