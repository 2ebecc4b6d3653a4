/*
 * Subclass of Glide's RequestOptions whose setters return GlideOptions, so chained calls stay
 * typed. Each typed method calls the RequestOptions version and casts the result. The untyped
 * overrides, clone and decode, forward to the typed copy and resourceClass, which call super, so
 * the pairs never loop.
 */
package com.cyvitia.storage.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose chained calls keep returning {@link GlideOptions}.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {

    /**
     * clone() routes through copy(), which calls super; the typed methods below call super too,
     * so calls made through the RequestOptions type land on the same code.
     */
    @CheckResult
    @Override
    public RequestOptions clone() {
        return copy();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions decode(@NonNull Class resourceClass) {
        // Glide's own calls to decode(Class) land here and still get a GlideOptions back through
        // resourceClass.
        return resourceClass(resourceClass);
    }

    @CheckResult
    @NonNull
    public final GlideOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        // The cast holds as long as super returns this object or a clone; clone() here yields a
        // GlideOptions through copy(). For example, 0.5 loads at half the target size.
        return (GlideOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @CheckResult
    @NonNull
    public final GlideOptions skipMemoryCache(boolean skipMemoryCache) {
        // true bypasses the memory cache for requests using these options only.
        return (GlideOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @CheckResult
    @NonNull
    public final GlideOptions diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
        return (GlideOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @CheckResult
    @NonNull
    public final GlideOptions priority(@NonNull Priority priority) {
        return (GlideOptions) super.priority(priority);
    }

    @CheckResult
    @NonNull
    public final GlideOptions placeholder(@Nullable Drawable drawable) {
        // null is accepted and clears any placeholder drawable set earlier.
        return (GlideOptions) super.placeholder(drawable);
    }

    @CheckResult
    @NonNull
    public final GlideOptions useAnimationPool(boolean useAnimationPool) {
        return (GlideOptions) super.useAnimationPool(useAnimationPool);
    }

    @CheckResult
    @NonNull
    public final GlideOptions override(int width, int height) {
        // Width and height are in pixels; override(200, 100), for example, requests a 200×100
        // load.
        return (GlideOptions) super.override(width, height);
    }

    @CheckResult
    @NonNull
    public final GlideOptions option(@NonNull Key option) {
        return (GlideOptions) super.signature(option);
    }

    /**
     * clone() is overridden above to call copy(), but super.clone() bypasses that override, so
     * the two never loop.
     */
    @CheckResult
    public final GlideOptions copy() {
        return (GlideOptions) super.clone();
    }

    @CheckResult
    @NonNull
    public final <T> GlideOptions set(@NonNull Option<T> option, @NonNull T value) {
        return (GlideOptions) super.set(option, value);
    }

    @CheckResult
    @NonNull
    public final GlideOptions resourceClass(@NonNull Class<?> resourceClass) {
        return (GlideOptions) super.decode(resourceClass);
    }

    @CheckResult
    @NonNull
    public final GlideOptions downsample(@NonNull DownsampleStrategy strategy) {
        return (GlideOptions) super.downsample(strategy);
    }

    @CheckResult
    @NonNull
    public final GlideOptions centerCrop() {
        return (GlideOptions) super.centerCrop();
    }

    @CheckResult
    @NonNull
    public final GlideOptions centerInside() {
        return (GlideOptions) super.centerInside();
    }

    @CheckResult
    @NonNull
    public final GlideOptions fitCenter() {
        return (GlideOptions) super.fitCenter();
    }

    /**
     * Any Transformation of bitmaps.
     */
    @CheckResult
    @NonNull
    public final GlideOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideOptions) super.transform(transformation);
    }

    @NonNull
    public final GlideOptions optionalCenterCrop() {
        // Unlike centerCrop, the optional variant does not fail for resource types that have no
        // matching transformation.
        return (GlideOptions) super.optionalCenterCrop();
    }

    @NonNull
    public final GlideOptions optionalCenterInside() {
        return (GlideOptions) super.optionalCenterInside();
    }

    @CheckResult
    @NonNull
    public final GlideOptions apply(@NonNull RequestOptions other) {
        // Copies the values set in other onto this object, and values other left unset keep their
        // current state. The subclasses use this on a fresh GlideOptions to convert plain
        // RequestOptions.
        return (GlideOptions) super.apply(other);
    }

}
