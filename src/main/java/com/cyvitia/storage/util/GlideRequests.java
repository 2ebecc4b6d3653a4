/*
 * RequestManager subclass whose builders are all GlideRequestBuilder and whose default options are
 * always GlideOptions. as(Class) forwards to asResource. The typed asBitmap, asGif, asDrawable and
 * load methods cast what the superclass builds through that path. setRequestOptions wraps any
 * plain options by copying them into a fresh GlideOptions.
 */
package com.cyvitia.storage.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request manager that hands out {@link GlideRequestBuilder}s and always stores its options
 * as {@link GlideOptions}.
 */
public class GlideRequests extends RequestManager {

    /**
     * as(Class) routes to the typed asResource, so every builder is a GlideRequestBuilder.
     */
    @Override
    @CheckResult
    @NonNull
    public RequestBuilder as(@NonNull Class resourceClass) {
        return asResource(resourceClass);
    }

    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions options) {
        if (options instanceof GlideOptions) {
            super.setRequestOptions(options);
        } else {
            // For example, plain RequestOptions holding centerCrop are copied into a new
            // GlideOptions through apply. Options that are already GlideOptions are stored as they
            // are.
            super.setRequestOptions(new GlideOptions().apply(options));
        }
    }

    @NonNull
    @CheckResult
    public <ResourceType> GlideRequestBuilder<ResourceType> asResource(@NonNull Class<ResourceType> resourceClass) {
        // Each call creates a separate builder bound to this manager, using the glide and context
        // fields inherited from RequestManager.
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    /**
     * The cast needs super.asBitmap() to return a GlideRequestBuilder; otherwise it throws
     * ClassCastException.
     */
    @NonNull
    @CheckResult
    public GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>) super.asBitmap();
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<GifDrawable> asGif() {
        return (GlideRequestBuilder<GifDrawable>) super.asGif();
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>) super.asDrawable();
    }

    @NonNull
    @CheckResult
    public GlideRequestBuilder<Drawable> load(@Nullable String string) {
        // The superclass builds this through asDrawable, which is why the result is typed to
        // Drawable.
        return (GlideRequestBuilder<Drawable>) super.load(string);
    }

}
