/*
 * A Parcelable key that carries no fields. writeToParcel writes nothing and the Parcel constructor
 * reads nothing, so a key restored through CREATOR holds no state and is built just like one from
 * the public constructor.
 */
package com.cyvitia.storage.fragments.home_fragment.key;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_HomeKey extends $AutoValue_HomeKey {

  private static final ClassLoader classLoader = AutoValue_HomeKey.class.getClassLoader();

  public static final Parcelable.Creator<AutoValue_HomeKey> CREATOR =
      new Parcelable.Creator<AutoValue_HomeKey>() {
        @Override
        public AutoValue_HomeKey createFromParcel(Parcel in) {
          return new AutoValue_HomeKey(in);
        }

        @Override
        public AutoValue_HomeKey[] newArray(int size) {
          return new AutoValue_HomeKey[size];
        }
      };

  @SuppressWarnings("unchecked")
  private AutoValue_HomeKey(Parcel in) {
    // Nothing is read here because writeToParcel writes nothing. Any field added to the key must
    // be written and read in the same order on both sides.
    this();
  }

  public AutoValue_HomeKey() {
    super();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {

  }
}
