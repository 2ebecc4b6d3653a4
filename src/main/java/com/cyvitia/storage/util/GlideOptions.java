package com.cyvitia.storage.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.CheckResult;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.Priority;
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
     * Each one-letter override routes through the typed method below, which calls super. Calls
     * made through the RequestOptions type therefore land on the same code.
     */
    @CheckResult
    @Override
    public RequestOptions l() {
        return copy();
    }

    /**
     * Delegates to copy, so CloneNotSupportedException is never thrown.
     */
    @CheckResult
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(@Nullable Drawable drawable) {
        return placeholder(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(@NonNull com.bumptech.glide.load.g option) {
        return option(option);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions b(@NonNull Transformation transformation) {
        return transform(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions decode(@NonNull Class resourceClass) {
        return resourceClass(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions c(boolean useAnimationPool) {
        return useAnimationPool(useAnimationPool);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions d(boolean skipMemoryCache) {
        return skipMemoryCache(skipMemoryCache);
    }

    @Override
    @NonNull
    public RequestOptions g() {
        return optionalCenterInside();
    }

    @Override
    @NonNull
    public RequestOptions h() {
        return optionalCenterCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions i() {
        return fitCenter();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions j() {
        return centerInside();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestOptions k() {
        return centerCrop();
    }

    /**
     * Each cast throws ClassCastException unless super returns a GlideOptions.
     */
    @CheckResult
    @NonNull
    public final GlideOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        return (GlideOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @CheckResult
    @NonNull
    public final GlideOptions skipMemoryCache(boolean skipMemoryCache) {
        return (GlideOptions) super.d(skipMemoryCache);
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
        return (GlideOptions) super.b(drawable);
    }

    @CheckResult
    @NonNull
    public final GlideOptions useAnimationPool(boolean useAnimationPool) {
        return (GlideOptions) super.c(useAnimationPool);
    }

    @CheckResult
    @NonNull
    public final GlideOptions override(int width, int height) {
        return (GlideOptions) super.override(width, height);
    }

    @CheckResult
    @NonNull
    public final GlideOptions option(@NonNull com.bumptech.glide.load.g option) {
        return (GlideOptions) super.b(option);
    }

    /**
     * l() is overridden above to call copy(), but super.l() bypasses that override, so the two
     * never loop. Other overrides and typed methods pair up the same way, for example b(Drawable)
     * and placeholder.
     */
    @CheckResult
    public final GlideOptions copy() {
        return (GlideOptions) super.l();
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
        return (GlideOptions) super.k();
    }

    @CheckResult
    @NonNull
    public final GlideOptions centerInside() {
        return (GlideOptions) super.j();
    }

    @CheckResult
    @NonNull
    public final GlideOptions fitCenter() {
        return (GlideOptions) super.i();
    }

    /**
     * Reached from the raw-typed b(Transformation) as well, so any Transformation passes through
     * unchecked.
     */
    @CheckResult
    @NonNull
    public final GlideOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideOptions) super.b(transformation);
    }

    @NonNull
    public final GlideOptions optionalCenterCrop() {
        return (GlideOptions) super.h();
    }

    @NonNull
    public final GlideOptions optionalCenterInside() {
        return (GlideOptions) super.g();
    }

    @CheckResult
    @NonNull
    public final GlideOptions apply(@NonNull RequestOptions other) {
        return (GlideOptions) super.apply(other);
    }

}
