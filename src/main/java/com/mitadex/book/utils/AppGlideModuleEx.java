/*
 * Configures Glide through its app module, turning on verbose logging and placing the disk cache
 * in the app's internal cache directory.
 */
package com.mitadex.book.utils;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.AppGlideModule;

public class AppGlideModuleEx extends AppGlideModule {

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder glideBuilder) {


        MemorySizeCalculator.Builder builder = new MemorySizeCalculator.Builder(context);
        builder.build().getMemoryCacheSize();

        glideBuilder.setLogLevel(Log.VERBOSE);

        // The cache is capped at 50 * 1024 * 1024 = 52,428,800 bytes, in a folder named
        // image_manager_disk_cache.
        glideBuilder.setDiskCache(new InternalCacheDiskCacheFactory(context, "image_manager_disk_cache", 50 * 1024 * 1024));
    }

}
