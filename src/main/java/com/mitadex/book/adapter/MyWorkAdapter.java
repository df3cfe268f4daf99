/*
 * Shows a list of Work items as thumbnail cells, each with the work's saved thumbnail and a
 * progress badge. Taps reach the owning fragment only when it implements OnWorkItemClickListener;
 * otherwise they do nothing. setWorks swaps the list and rebinds every cell. The cell layout is
 * the same one PageListAdapter inflates, so each cell has a favourite button, which this adapter
 * hides.
 */
package com.mitadex.book.adapter;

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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.mitadex.book.fragment.MyWorksFragment;
import com.mitadex.book.model.Work;
import com.mitadex.book.utils.FileUtils;
import com.mitadex.book.view.MyProgressView;
import com.zhige.game.chpyszts.mmy.R;

import java.util.List;

public class MyWorkAdapter extends RecyclerView.Adapter<MyWorkAdapter.WorkItemViewHolder> {
    /**
     * Held by reference, as setWorks shows; getItemCount treats null as empty.
     */
    public List<Work> works;
    /**
     * Gets taps through dispatchItemClick, but only if it implements OnWorkItemClickListener.
     */
    public Fragment fragment;

    public interface OnWorkItemClickListener {
        void onItemClick(Work work, WorkItemViewHolder viewHolder, int position);
    }

    /**
     * A fragment that does not implement the listener turns the tap into a silent no-op.
     */
    private void dispatchItemClick(Work work, WorkItemViewHolder viewHolder, int position, View view) {
        if (fragment instanceof OnWorkItemClickListener) {
            ((OnWorkItemClickListener) fragment).onItemClick(work, viewHolder, position);
        }
    }

    public MyWorkAdapter(MyWorksFragment fragment, List<Work> works) {
        this.fragment = fragment;
        this.works = works;
    }


    @Override
    public WorkItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_colorpage_recycler_item, parent, false);
        return new WorkItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WorkItemViewHolder holder, int position) {
        final Work work = works.get(position);
        // Links the thumbnail to its work for shared-element transitions, e.g. work id 42 gives
        // "list_42".
        ViewCompat.setTransitionName(holder.thumbnail, "list_" + work.getWorkId());
        // Zero progress hides the badge with INVISIBLE, which keeps its layout space so every cell
        // keeps the same size.
        if (work.getProgress() > 0) {
            holder.progress.setProgress(work.getProgress());
            String progressStr;
            // At 100 the bar is drawn full with no text; below that the text is the number and a
            // percent sign, e.g. 37 shows "37%".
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
        // Reset on every bind because this list never offers the favourite action.
        holder.favoriteButton.setVisibility(View.GONE);
        // The signature changes with the last modification time so edited works are reloaded
        RequestOptions options = new RequestOptions()
                .priority(Priority.HIGH)
                .signature(new MediaStoreSignature("png", work.getLastModified(), 1));
        // DiskCacheStrategy.ALL keeps both the original file and the resized result in Glide's
        // disk cache.
        Glide.with(holder.itemView.getContext())
                .load(FileUtils.getWorkThumbnail(holder.itemView.getContext(), work.getRawId()))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .apply(options)
                .into(holder.thumbnail);
        // The listener is set again on each bind, so a recycled holder never reports the work it
        // showed before.
        holder.itemView.setOnClickListener(view -> dispatchItemClick(work, holder, position, view));
    }

    @Override
    public int getItemCount() {
        return works == null ? 0 : works.size();
    }

    public void setWorks(List<Work> works) {
        // notifyDataSetChanged gives no change details, so all cells rebind without item
        // animations.
        this.works = works;
        notifyDataSetChanged();
    }

    /**
     * Looks up the three child views once per inflated cell so binding does not repeat
     * findViewById.
     */
    public class WorkItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public MyProgressView progress;
        public AppCompatImageButton favoriteButton;

        public WorkItemViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail_iv);
            progress = itemView.findViewById(R.id.progress_tv);
            favoriteButton = itemView.findViewById(R.id.favorite_iv);
        }
    }
}
