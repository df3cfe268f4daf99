package com.mitadex.book.utils;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

public class AppGlideModuleEx extends b0.a_2 {

    @Override
    public void a(@NonNull Context context, @NonNull com.bumptech.glide.d_2 glideBuilder) {


        p.j_2.a_2 builder = new p.j_2.a_2(context);
        builder.a().d();

        glideBuilder.c(Log.VERBOSE);

        // The disk cache is capped at 50 * 1024 * 1024 = 52,428,800 bytes (50 MiB).
        glideBuilder.b(new p.f_2(context, "image_manager_disk_cache", 50 * 1024 * 1024));
    }

}
