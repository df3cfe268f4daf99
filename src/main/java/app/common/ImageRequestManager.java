/*
 * Glide RequestManager subclass that makes every request builder it creates an ImageRequestBuilder
 * and every options object an ImageRequestOptions. The overridden as() is the single factory for
 * builders, and the typed methods below reach it through their super calls, which is why their
 * casts hold. setRequestOptions wraps plain options, so stored options are always of the custom
 * type.
 */
package app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.mitadex.book.utils.ImageRequestBuilder;
import com.mitadex.book.utils.ImageRequestOptions;

public class ImageRequestManager extends RequestManager {

    public ImageRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    @NonNull
    @Override
    @CheckResult
    public ImageRequestBuilder<Bitmap> asBitmap() {
        // The cast holds because super.asBitmap builds its builder through the overridden as(),
        // which returns an ImageRequestBuilder.
        return (ImageRequestBuilder<Bitmap>) super.asBitmap();
    }

    @NonNull
    @Override
    @CheckResult
    public ImageRequestBuilder<Drawable> asDrawable() {
        return (ImageRequestBuilder<Drawable>) super.asDrawable();
    }

    @NonNull
    @Override
    @CheckResult
    public ImageRequestBuilder<Drawable> load(@Nullable Uri uri) {
        // Glide's load goes through asDrawable and then the overridden as(), so the returned
        // builder is an ImageRequestBuilder.
        return (ImageRequestBuilder<Drawable>) super.load(uri);
    }

    @NonNull
    @Override
    @CheckResult
    public ImageRequestBuilder<Drawable> load(@Nullable String str) {
        return (ImageRequestBuilder<Drawable>) super.load(str);
    }

    @Override
    public void setRequestOptions(@NonNull RequestOptions options) {
        // Options that are already an ImageRequestOptions pass through unchanged. Any other
        // options are applied onto a fresh ImageRequestOptions, so their settings carry over into
        // the custom type.
        if (options instanceof ImageRequestOptions) {
            super.setRequestOptions(options);
        }else {
            super.setRequestOptions(new ImageRequestOptions().apply(options));
        }
    }

    @NonNull
    @Override
    public <ResourceType> ImageRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // glide and context are fields inherited from RequestManager.
        return new ImageRequestBuilder<>(glide, this, resourceClass, context);
    }
}
