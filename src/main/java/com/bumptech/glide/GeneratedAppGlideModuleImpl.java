package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.mitadex.book.utils.AppGlideModuleEx;

import java.util.Collections;
import java.util.Set;

import app.common.ImageRequestManager;

/**
 * The class Glide looks up at start to find the app's module (what Glide's annotation processor
 * would write): it applies AppGlideModuleEx's options and makes ImageRequestManager the request
 * manager of every Glide.with call.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final AppGlideModuleEx appGlideModule = new AppGlideModuleEx();

    /**
     * Glide passes a Context here; this module does not use it.
     */
    GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Modules declared in the manifest are not read, so only AppGlideModuleEx configures
        // Glide.
        return false;
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Every RequestManager Glide makes is an ImageRequestManager, built from the factory's
        // arguments.
        return ImageRequestManager::new;
    }
}
