/*
 * Makes the storage key Parcelable. The key carries no values, so writeToParcel writes nothing and
 * the parcel constructor reads nothing, and restoring simply builds a new instance.
 */
package com.cyvitia.storage.fragments.storage_fragment.key;

import android.os.Parcel;
import android.os.Parcelable;

 final class AutoValue_StorageKey extends $AutoValue_StorageKey {
    private static final ClassLoader CLASS_LOADER = AutoValue_StorageKey.class.getClassLoader();

    /**
     * Android looks up this static CREATOR by name to rebuild keys and arrays of keys from a
     * Parcel.
     */
    public static final Parcelable.Creator<AutoValue_StorageKey> CREATOR = new Parcelable.Creator<AutoValue_StorageKey>() {
        @SuppressWarnings("unchecked")
        @Override
        public AutoValue_StorageKey createFromParcel(Parcel in) {
            return new AutoValue_StorageKey(in);
        }

        @Override
        public AutoValue_StorageKey[] newArray(int size) {
            return new AutoValue_StorageKey[size];
        }
    };

    public AutoValue_StorageKey() {
        super();
    }

    private AutoValue_StorageKey(Parcel in) {
        super();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return  0;
    }

}
