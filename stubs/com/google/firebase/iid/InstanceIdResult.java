// Stand-in for the push-token service (the Firebase instance id API, com.google.firebase.iid),
// written for this project.
package com.google.firebase.iid;

import android.support.annotation.NonNull;

/** The result of {@link FirebaseInstanceId#getInstanceId()}. */
public interface InstanceIdResult {
  @NonNull
  String getToken();
}
