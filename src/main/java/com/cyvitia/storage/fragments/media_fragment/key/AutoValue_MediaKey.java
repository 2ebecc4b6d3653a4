/*
 * Parcelable form of MediaKey that carries no fields: writeToParcel writes nothing and the Parcel
 * constructor reads nothing, so any key rebuilt from a Parcel is a fresh, empty instance equal in
 * content to one made by the public constructor.
 */
package com.cyvitia.storage.fragments.media_fragment.key;

final class AutoValue_MediaKey extends $AutoValue_MediaKey {

  private static final ClassLoader classLoader = AutoValue_MediaKey.class.getClassLoader();

  public AutoValue_MediaKey() {
  }

  /**
   * The Parcel is not read, since no field is stored in it.
   */
  private AutoValue_MediaKey(android.os.Parcel in) {
    this();
  }

  @Override
  public void writeToParcel(android.os.Parcel dest, int flags) {
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The Android framework uses CREATOR to rebuild keys from a Parcel and to size arrays of them.
   */
  public static final android.os.Parcelable.Creator<AutoValue_MediaKey> CREATOR =
      new android.os.Parcelable.Creator<AutoValue_MediaKey>() {
        @Override
        public AutoValue_MediaKey createFromParcel(android.os.Parcel in) {
          return new AutoValue_MediaKey(in);
        }
        @Override
        public AutoValue_MediaKey[] newArray(int size) {
          return new AutoValue_MediaKey[size];
        }
  };
}
