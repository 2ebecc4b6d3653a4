package com.cyvitia.storage.util;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point for Glide that returns the app's typed {@link GlideRequests}.
 */
public final class GlideWrapper {

    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        // The cast holds only if Glide hands out GlideRequests. Any other RequestManager makes it
        // throw ClassCastException.
        return (GlideRequests) Glide.with(context);
    }

    @NonNull
    public static GlideRequests with(@NonNull Activity activity) {
        return (GlideRequests) Glide.with(activity);

    }

}
