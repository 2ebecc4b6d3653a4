/*
 * Parcelable form of AppsKey that carries no fields. writeToParcel writes nothing and the parcel
 * constructor reads nothing, so CREATOR turns any parcel into a fresh key. A key rebuilt this way
 * starts with no cached fragment, so its first createFragment call builds a new AppsFragment.
 * describeContents returns 0, meaning the parcel holds no file descriptors.
 */
package com.cyvitia.storage.fragments.dashboard_fragment.key;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoValue_AppsKey extends $AutoValue_AppsKey {
  public static final Parcelable.Creator<AutoValue_AppsKey> CREATOR = new Parcelable.Creator<AutoValue_AppsKey>() {
    @Override
    public AutoValue_AppsKey createFromParcel(Parcel in) {
      return readParcel(in);
    }

    @Override
    public AutoValue_AppsKey[] newArray(int size) {
      return newArrayOf(size);
    }

    public AutoValue_AppsKey readParcel(Parcel parcel) {
      return new AutoValue_AppsKey(parcel);
    }

    public AutoValue_AppsKey[] newArrayOf(int size) {
      return new AutoValue_AppsKey[size];
    }
  };

  private static final ClassLoader loader = AutoValue_AppsKey.class.getClassLoader();

  public AutoValue_AppsKey() {
    super();
  }

  private AutoValue_AppsKey(Parcel in) {
    this();

  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {

  }
}
