/*
 * Parcelable form of StartKey with no state: writeToParcel writes nothing and the Parcel
 * constructor reads nothing, so unparcelling just builds a new empty key through the no-argument
 * constructor.
 */
package com.cyvitia.storage.fragments.start_cleaner_fragment.key;

final class AutoValue_StartKey extends $AutoValue_StartKey {

  private static final ClassLoader classLoader = AutoValue_StartKey.class.getClassLoader();

  public AutoValue_StartKey() {
  }

  private AutoValue_StartKey(android.os.Parcel in) {
    this();
  }

  @Override
  public void writeToParcel(android.os.Parcel dest, int flags) {
  }

  @Override
  public int describeContents() {
    // Zero reports that the parcel holds no special objects such as file descriptors.
    return 0;
  }

  /**
   * CREATOR is the entry point the Android framework uses to restore keys and key arrays from a
   * Parcel.
   */
  public static final android.os.Parcelable.Creator<AutoValue_StartKey> CREATOR =
      new android.os.Parcelable.Creator<AutoValue_StartKey>() {
        @Override
        public AutoValue_StartKey createFromParcel(android.os.Parcel in) {
          return new AutoValue_StartKey(in);
        }
        @Override
        public AutoValue_StartKey[] newArray(int size) {
          return new AutoValue_StartKey[size];
        }
  };
}
