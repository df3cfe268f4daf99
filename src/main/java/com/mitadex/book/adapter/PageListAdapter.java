/*
 * Shows RemotePageItem entries as thumbnail cells with a progress badge, a lock icon and a
 * favourite toggle. The image source depends on the item: the saved thumbnail of its Work when it
 * has one, else a bundled asset PNG for built-in pages, else the remote thumb with no disk
 * caching. Page and favourite taps go to the owning fragment when it implements
 * OnPageItemListener. setPages swaps the list, and setAllUnlocked hides or restores every lock
 * icon with one full redraw.
 */
package com.mitadex.book.adapter;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.mitadex.book.model.RemotePageItem;
import com.mitadex.book.model.Work;
import com.mitadex.book.utils.FileUtils;
import com.mitadex.book.view.MyProgressView;
import com.zhige.game.chpyszts.mmy.R;

import java.util.List;

public class PageListAdapter extends RecyclerView.Adapter<PageListAdapter.ColorPageItemViewHolder> {

    /**
     * Held by reference; null counts as empty in getItemCount.
     */
    public List<RemotePageItem> pages;
    public Fragment fragment;
    /**
     * While true, lock icons are hidden for every page whatever each item's lock flag says.
     */
    public boolean allUnlocked = false;

    public interface OnPageItemListener {
        void onPageClick(RemotePageItem pageItem, ColorPageItemViewHolder viewHolder, int position);
        void onFavoriteClick(RemotePageItem pageItem, int position);
    }

    /**
     * Does nothing when the fragment does not implement OnPageItemListener.
     */
    private void dispatchPageClick(RemotePageItem remotePageItem, ColorPageItemViewHolder holder, int position, View v) {
        if (fragment instanceof OnPageItemListener) {
            ((OnPageItemListener) fragment).onPageClick(remotePageItem, holder, position);
        }
    }

    private void dispatchFavoriteClick(RemotePageItem remotePageItem, int position, View v) {
        if (fragment instanceof OnPageItemListener) {
            ((OnPageItemListener) fragment).onFavoriteClick(remotePageItem, position);
        }
    }

    public PageListAdapter(Fragment fragment, List<RemotePageItem> pages) {
        this.fragment = fragment;
        this.pages = pages;
    }

    @Override
    public ColorPageItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_colorpage_recycler_item, parent, false);
        return new ColorPageItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ColorPageItemViewHolder holder, int position) {
        final RemotePageItem pageItem = pages.get(position);
        // Uses the page's raw id, so the name is the same whether or not the page has a work yet.
        ViewCompat.setTransitionName(holder.thumbnail, "list_" + pageItem.getRawId());
        Work work = pageItem.getWork();
        // A page with no Work or with zero progress hides the badge but keeps its space.
        if (work != null && work.getProgress() > 0) {
            holder.progress.setProgress(work.getProgress());
            String progressStr;
            if (work.getProgress() == 100) {
                progressStr = "";
            } else {
                progressStr = work.getProgress() + "%";
            }
            holder.progress.setText(progressStr);
            holder.progress.setVisibility(View.VISIBLE);
        } else {
            holder.progress.setVisibility(View.INVISIBLE);
        }
        // Shown only for a locked item while allUnlocked is false, e.g. a locked item with
        // allUnlocked true gets GONE.
        if (pageItem.getLock() && !allUnlocked) {
            holder.playIcon.setVisibility(View.VISIBLE);
        } else {
            holder.playIcon.setVisibility(View.GONE);
        }
        int favoriteIcon;
        // Set on every bind, because a recycled holder may still show the previous item's icon.
        if (pageItem.isFavorite()) {
            favoriteIcon = R.drawable.ic_favorite_active;
        } else {
            favoriteIcon = R.drawable.ic_favorite_unactive;
        }
        holder.favoriteButton.setBackgroundResource(favoriteIcon);
        RequestBuilder<Drawable> glideRequest;
        // The same loading image serves as placeholder and as error image.
        BaseRequestOptions<?> options = new RequestOptions()
                .placeholder(R.drawable.ic_img_loading)
                .error(R.drawable.ic_img_loading);

        // The options object is modified in place before it is applied below
        if (work != null) {
            // An item with a work loads its saved thumbnail, and the modification-time signature
            // makes an edited thumbnail load again.
            options.priority(Priority.HIGH)
                    .signature(new MediaStoreSignature("png", work.getLastModified(), 1));
            // Glide.with(fragment) ties the request to the fragment's lifecycle, so loads pause
            // and stop with it.
            glideRequest = Glide.with(fragment)
                    .load(FileUtils.getWorkThumbnail(holder.itemView.getContext(), work.getRawId()));
        } else {
            if (pageItem.isBuildIn()) {
                glideRequest = Glide.with(fragment)
                        .load(Uri.parse("file:///android_asset/build_in_pages/" + pageItem.getRawId() + ".png"));
            } else {
                // Remote thumbnails decode as RGB_565, half the memory per pixel of ARGB_8888, and
                // are never written to disk.
                options
                        .format(DecodeFormat.PREFER_RGB_565)
                        .diskCacheStrategy(DiskCacheStrategy.NONE);
                glideRequest = Glide.with(fragment)
                        .load(pageItem.getThumb());
            }
        }
        // The options are applied only here, after every branch has finished changing them.
        glideRequest.apply(options)
                .into(holder.thumbnail);

        holder.itemView.setOnClickListener(view -> dispatchPageClick(pageItem, holder, position, view));
        // Both listeners are reset on each bind so a recycled holder reports only its current
        // item.
        holder.favoriteButton.setOnClickListener(v -> dispatchFavoriteClick(pageItem, position, v));
    }

    @Override
    public int getItemCount() {
        if (pages == null) {
            return 0;
        }
        return pages.size();
    }

    public void setPages(List<RemotePageItem> pages) {
        this.pages = pages;
        notifyDataSetChanged();
    }

    public void setAllUnlocked(boolean allUnlocked) {
        // Skips the full redraw when the flag is unchanged.
        if (this.allUnlocked != allUnlocked) {
            this.allUnlocked = allUnlocked;
            PageListAdapter.this.notifyDataSetChanged();
        }
    }

    /**
     * Looks up the four child views once per inflated cell.
     */
    public class ColorPageItemViewHolder extends RecyclerView.ViewHolder {
        public MyProgressView progress;
        public ImageView playIcon;
        public ImageView thumbnail;
        public AppCompatImageButton favoriteButton;

        public ColorPageItemViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail_iv);
            progress = itemView.findViewById(R.id.progress_tv);
            playIcon = itemView.findViewById(R.id.play_iv);
            favoriteButton = itemView.findViewById(R.id.favorite_iv);
        }
    }
}
