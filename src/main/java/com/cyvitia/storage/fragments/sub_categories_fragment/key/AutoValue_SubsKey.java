/*
 * Parcelable form of the sub-categories key that carries no fields across a parcel. Writing emits
 * nothing, and reading just builds a fresh instance.
 */
package com.cyvitia.storage.fragments.sub_categories_fragment.key;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_SubsKey extends $AutoValue_SubsKey {

    public static final Parcelable.Creator<AutoValue_SubsKey> CREATOR = new Parcelable.Creator<AutoValue_SubsKey>() {
        @Override
        public AutoValue_SubsKey createFromParcel(Parcel in) {
            return new AutoValue_SubsKey(in);
        }

        @Override
        public AutoValue_SubsKey[] newArray(int size) {
            return new AutoValue_SubsKey[size];
        }
    };

    private static final ClassLoader classLoader = AutoValue_SubsKey.class.getClassLoader();

    public AutoValue_SubsKey() {
    }

    /**
     * Reads nothing, which keeps it in step with the empty writeToParcel.
     */
    private AutoValue_SubsKey(Parcel in) {
        this();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
