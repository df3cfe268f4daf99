/*
 * Shows the user's favorite pages in a two-column grid, or an empty view when the list is null or
 * empty. Pages and works open through HostActivity. A tap first checks whether a download is
 * needed, and network and free space, and then picks one action. It opens the page, shows the
 * operation dialog for a page that already has a work, or starts a reward-ad unlock for a locked
 * page. PendingUnlock joins the two events of that unlock, the reward from onRewardEarned and the
 * ad close seen in onResume, and opens the page once both have happened. Premium status from the
 * view model, combined with a remote flag, skips the lock.
 */
package com.mitadex.book.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitadex.book.adapter.PageListAdapter;
import com.mitadex.book.model.RemotePageItem;
import com.mitadex.book.model.Work;
import com.mitadex.book.view.SpaceItemDecoration;
import com.mitadex.book.viewmodel.FavoriteViewModel;
import com.zhige.game.chpyszts.mmy.R;

import java.util.ArrayList;

import host.HostActivity;

import backpress.BackPressHandler;

import overscroll.RecyclerScaleHelper;

import overscrolladapter.RecyclerViewWrapper;

import unlock.UnlockType;

import app.common.AdStatsTracker;
import app.common.CrashLogger;
import app.common.DeviceUtils;
import app.common.RemoteConfigManager;
import app.common.ToastHelper;

public class FavoriteFragment extends Fragment implements PageListAdapter.OnPageItemListener, BackPressHandler, OperationDialog.OperationCallback{

    public Activity hostActivity;
    public FavoriteViewModel viewModel;
    public ConstraintLayout emptyView;
    public RecyclerView recyclerView;
    public PageListAdapter adapter;
    public View listContainer;
    public ViewGroup headerContainer;

    /**
     * Position of the last tapped item. openPage and openWork pass it on, so a page always opens
     * with the position of the latest tap.
     */
    public int pendingPosition;

    /**
     * Non-null only while a locked page waits for its unlock. It is cleared on every tap and when
     * the view is destroyed.
     */
    public PendingUnlock pendingUnlock;
    public boolean hasPremium = false;

    public static FavoriteFragment newInstance() {

        Bundle args = new Bundle();

        FavoriteFragment fragment = new FavoriteFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * For an empty or null list the adapter is not updated, so it keeps its old items, which are
     * hidden behind the empty view.
     */
    private void updatePageList(ArrayList<RemotePageItem> pageList) {
        if (pageList == null || pageList.size() == 0) {
            showEmptyView();
        } else {
            showListView();
            adapter.setPages(pageList);
        }
    }

    /**
     * The adapter shows everything unlocked whenever the user is premium. The tap logic uses
     * hasPremium, which also needs the remote flag.
     */
    private void onPremiumChanged(Boolean newIsPremium) {
        updatePremiumFlag(newIsPremium);
        if (adapter != null)
            adapter.setAllUnlocked(newIsPremium);
    }

    /**
     * Opens the work once the reset completes, whatever value the callback reports.
     */
    private void onWorkReset(Work work, Boolean reset) {
        openWork(work.getWorkId());
    }

    public final void loadRewardAd() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HostActivity) {
            ((HostActivity) activity).loadRewardAd();
        }
    }

    public final void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    public final void showListView() {
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * The banner is hidden before the null check, so even a null item hides it.
     */
    @Override
    public void onPageClick(RemotePageItem item, PageListAdapter.ColorPageItemViewHolder holder, int position) {
        notifyLoading();
        if (item == null) return;

        pendingPosition = position;
        pendingUnlock = null;
        AdStatsTracker.getInstance().startColorStats(item.getRawId(), "favorite", position);
        Work work = item.getWork();
        // A work counts as finished only at exactly 100, and a finished work skips the download
        // checks.
        boolean isProgressed = work != null && work.getProgress() == 100;
        if (!isProgressed && !viewModel.getDataRepository().isDownloaded(item.getRawId())) {
            float storageAvailableSpace = DeviceUtils.getFreeStorageGb(getContext());
            boolean isBuildIn = item.isBuildIn();
            boolean connected = DeviceUtils.isNetworkAvailable(getContext());
            // Free space must be at least 5 in the units DeviceUtils.getFreeStorageGb returns.
            boolean hasSpace = storageAvailableSpace >= 5;
            // A built-in page is enqueued even offline if there is space. Pages that are not built
            // in need a connection.
            if ((connected || isBuildIn) && hasSpace) {
                viewModel.getDataRepository().enqueueDownload(item);
            }
            if (!connected && !isBuildIn) {
                ToastHelper.makeToast(getContext(), 0).setTitle(getString(R.string.network_error_title)).setMessage(getString(R.string.check_internet)).setGravity(Gravity.CENTER, 0, 0).show();
                return;
            }
            if (!hasSpace) {
                CrashLogger.logError(Log.WARN, "FavoriteFragment", "Insufficient storage space: " + storageAvailableSpace, new Exception("Insufficient storage space: " + storageAvailableSpace));
                Toast.makeText(getContext(), R.string.check_disk_space, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Opens without an ad when the page is unlocked, already has a work, or the user has
        // premium. An existing work gets the operation dialog (continue, delete or restart)
        // instead of opening directly.
        if (!item.isLock() || item.getWork() != null || hasPremium) {
            if (item.getWork() != null) {
                showOperationDialog(item.getRawId(), position);
            } else {
                openPage(item.getRawId(), true);
            }
        } else if (isRewardReady()) {
            // The pending unlock is created right after the ad starts, and onRewardEarned later
            // completes it.
            playRewardAd();
            pendingUnlock = new PendingUnlock(item);
        } else {
            // The page opens once both the reward and the ad close have been seen.
            loadRewardAd();
            RewardLoadingDialog.newInstance().show(getChildFragmentManager(), null);
            pendingUnlock = new PendingUnlock(item);
        }
    }

    @Override
    public void onContinue(Work work) {
        if (work == null || viewModel == null) return;
        openWork(work.getWorkId());
    }

    public final void showOperationDialog(String workId, int position) {
        OperationDialog.newInstance(workId,
                "favorites", position)
                .show(getChildFragmentManager(),
                        OperationDialog.class.getSimpleName());
    }

    @Override
    public void onDelete(Work work) {
        if (work == null || viewModel == null) return;
        // Deletes the work with the flag set to true and ignores the result.
        viewModel.getDataRepository().getWorkStorage().deleteWorkAsync(work.getWorkId(), true, FavoriteFragment::ignoreResult);
    }

    @Override
    public void onRestart(Work work) {
        if (work == null || viewModel == null) return;
        viewModel.getDataRepository().getWorkStorage().resetWork(work.getWorkId(), reset -> onWorkReset(work, reset));
    }

    /**
     * No-op callback for storage calls whose result is not needed.
     */
    public static void ignoreResult(Boolean result) {

    }

    /**
     * Returns false when the host is not a HostActivity, which sends locked taps to the loading
     * branch.
     */
    public final boolean isRewardReady() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HostActivity)
            return ((HostActivity)activity).isRewardReady();
        return false;
    }

    public final void playRewardAd() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HostActivity) {
            ((HostActivity) activity).playRewardAd(UnlockType.FAVORITES);
        }
    }

    public final void applyStatusBarPadding() {
        if (headerContainer == null)
            return;
        FragmentActivity activity = getActivity();
        if (activity instanceof HostActivity) {
            Rect padding = ((HostActivity) activity).getStatusBarPadding();
            headerContainer.setPadding(headerContainer.getPaddingLeft(),
                    headerContainer.getPaddingTop() + padding.top,
                    headerContainer.getPaddingRight(),
                    headerContainer.getPaddingBottom());
        }
    }

    /**
     * Premium skips locks only when the remote config also allows it. With either one false,
     * locked pages still need a reward.
     */
    public final void updatePremiumFlag(boolean newIsPremium) {
        hasPremium = newIsPremium && RemoteConfigManager.getInstance().isRemoveLockForPremium();
    }

    /**
     * With no pending unlock this returns false, so the caller can use the reward elsewhere.
     */
    @Override
    public boolean onRewardEarned() {
        // An earned reward completes the pending unlock and is consumed.
        if (pendingUnlock != null && pendingUnlock.hasItem()) {
            pendingUnlock.onUnlockFinished();
            return true;
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Never consumes the back press.
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The context must be an Activity, or the cast throws.
        hostActivity = (Activity)context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null)
            getActivity().setTitle(R.string.favorite);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_my_favorites, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the pending unlock means a reward that arrives after the view is gone finds
        // nothing to complete.
        pendingUnlock = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        hostActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume while an unlock is pending counts as the ad having closed.
        if (pendingUnlock != null && pendingUnlock.hasItem()) {
            pendingUnlock.onAdClosed();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listContainer = view.findViewById(R.id.scene_favorite_list);
        headerContainer = view.findViewById(R.id.common_header_container);
        // Paired with the pre-draw listener in initViews, which starts the transition just before
        // the grid first draws.
        postponeEnterTransition();
        initViews();
        applyStatusBarPadding();
        TextView titleTextView = view.findViewById(R.id.common_header_title);
        if (titleTextView != null) {
            titleTextView.setText(R.string.favorite);
        }
    }

    @Override
    public void onFavoriteClick(RemotePageItem item, int position) {
        // Favorite toggles are forwarded only to a HostActivity host, together with the item's id,
        // its current state, the "favorite" source and the position.
        if (getActivity() == null || !(getActivity() instanceof HostActivity)) return;
        ((HostActivity)getActivity()).onFavoriteToggled(item.getRawId(), item.isFavorite(), "favorite", position);
    }

    /**
     * Does nothing for a null id or a host that is not a HostActivity. The last argument controls
     * whether an interstitial is shown on leaving the page, and it is false after a reward unlock.
     */
    public final void openPage(@Nullable String rawId, boolean showInterstitialOnLeave) {
        if (rawId == null) {
            return;
        }
        if (hostActivity == null || !(hostActivity instanceof HostActivity)) {
            return;
        }
        ((HostActivity)hostActivity).openColoringPage(this, rawId, "favorite", pendingPosition, showInterstitialOnLeave);
    }

    /**
     * An empty or null work id is ignored. A work always opens with the interstitial flag set.
     */
    public final void openWork(@Nullable String workId) {
        if (TextUtils.isEmpty(workId)) {
            return;
        }
        if (hostActivity == null || !(hostActivity instanceof HostActivity)) {
            return;
        }
        ((HostActivity)hostActivity).openColoringPage(this, workId, "favorite", pendingPosition, true);
    }

    /**
     * Must run before any tap is handled, because it creates the view model and the adapter that
     * the tap and observer paths use. Both observers are bound to the view lifecycle.
     */
    public final void initViews() {
        emptyView = listContainer.findViewById(R.id.empty_view);
        TextView tip = listContainer.findViewById(R.id.empty_tip_tv);
        tip.setText(getText(R.string.favorites_empty));
        recyclerView = listContainer.findViewById(R.id.favorite_rv);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        int space = getResources().getDimensionPixelSize(R.dimen.page_rv_normal_space);
        SpaceItemDecoration decoration = new SpaceItemDecoration(space);
        recyclerView.addItemDecoration(decoration);

        viewModel = new ViewModelProvider(this).get(FavoriteViewModel.class);
        adapter = new PageListAdapter(this, null);
        recyclerView.setAdapter(adapter);
        recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so the postponed transition starts only once.
                // Returning true lets that frame draw.
                recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                startPostponedEnterTransition();
                return true;
            }
        });
        new RecyclerScaleHelper(new RecyclerViewWrapper(recyclerView), 1.8F, 1F, -1);
        viewModel.getPageListLiveData().observe(getViewLifecycleOwner(), this::updatePageList);
        viewModel.getIsPremium().observe(getViewLifecycleOwner(), this::onPremiumChanged);
    }

    /**
     * Hides the host's banner, and does nothing for hosts that are not HostActivity.
     */
    public final void notifyLoading() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof HostActivity))
            return;
        ((HostActivity) activity).hideBanner();
    }

    // Opens a locked page only after both the unlock and the ad closing have happened, in either order.
    public class PendingUnlock {
        /**
         * Set when the unlock finishes before the ad has closed.
         */
        public boolean unlockReady;
        /**
         * Set when the ad closes before the unlock has finished.
         */
        public boolean adClosed;
        public RemotePageItem item;

        public PendingUnlock(RemotePageItem item) {
            this.item = item;
        }

        public final boolean hasItem() {
            return item != null;
        }

        /**
         * The unlock is recorded first either way. With the reward first, unlockReady becomes true
         * and the next onAdClosed opens the page. With the close first, adClosed is already true
         * and the page opens here.
         */
        public final void onUnlockFinished() {
            if (item == null) {
                return;
            }
            viewModel.getDataRepository().getUnlockRepository().unlock(item.getRawId());
            if (!adClosed) {
                unlockReady = true;
            } else {
                openItemPage();
            }
        }

        public final void onAdClosed() {
            if (item == null) {
                return;
            }
            if (unlockReady) {
                openItemPage();
            } else {
                adClosed = true;
            }
        }

        /**
         * Opens the page without an interstitial and then resets. That clears the item, so hasItem
         * turns false and later events are ignored.
         */
        public final void openItemPage() {
            if (item != null) {
                openPage(item.getRawId(), false);
            }
            reset();
        }

        /**
         * Clears both flags and the item so that this object can no longer open anything.
         */
        public final void reset() {
            item = null;
            unlockReady = false;
            adClosed = false;
        }
    }
}
