package com.mitadex.book.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fakerandroid.boot.AdHelper;
import com.github.ybq.android.spinkit.SpinKitView;
import com.mitadex.book.adapter.PageListAdapter;
import com.mitadex.book.model.RemotePageItem;
import com.mitadex.book.model.Work;
import com.mitadex.book.view.SpaceItemDecoration;
import com.mitadex.book.viewmodel.LibraryViewModel;
import com.zhige.game.chpyszts.mmy.R;

import unlock.UnlockType;

import host.HostActivity;

import backpress.BackPressHandler;

import overscroll.RecyclerScaleHelper;

import app.common.AdStatsTracker;
import app.common.CrashLogger;
import app.common.DeviceUtils;
import app.common.RemoteConfigManager;
import app.common.ToastHelper;

import overscrolladapter.RecyclerViewWrapper;

import java.util.ArrayList;

/**
 * Fragment showing the page list of one category, with pull-to-refresh
 * and a pull-to-scale effect on the list.
 *
 * Locked pages are unlocked through a reward flow; the page waiting for
 * its unlock is tracked by {@link PendingReward}.
 */
public class LibraryFragment extends Fragment implements BackPressHandler, OperationDialog.OperationCallback, PageListAdapter.OnPageItemListener {

    public PageListAdapter pageAdapter;
    public GridLayoutManager layoutManager;
    public RecyclerView pagesRecycler;
    public SwipeRefreshLayout refreshLayout;
    public SpinKitView loadingView;
    public ConstraintLayout networkFailContainer;
    public Button retryButton;

    public LibraryViewModel viewModel;
    /**
     * Used when no arguments are set; onCreate also falls back to "latest" when the argument key
     * is missing.
     */
    public String categoryId = "latest";
    public boolean isPremium = false;
    public PendingReward pendingReward;
    public Activity hostActivity;
    /**
     * Stays -1 until a page is clicked. It is passed to the stats tracker and to openPage as the
     * list position.
     */
    public int clickPosition = -1;

    /** Set while the list is pulled; a refresh runs once the pull is released. */
    public boolean refreshing;

    /**
     * The category id goes in the arguments bundle so it is still there when the fragment is
     * re-created. onCreate reads it back under the same key.
     */
    public static LibraryFragment newInstance(String categoryId) {
        Bundle args = new Bundle();
        args.putString("args_category_id", categoryId);
        LibraryFragment fragment = new LibraryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context is assumed to be an Activity. launchPage uses it only when it is a
        // HostActivity, and onDetach clears it.
        hostActivity = (Activity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            categoryId = args.getString("args_category_id", "latest");
        }
        if (getActivity() != null) {
            getActivity().setTitle(R.string.pages);
        }
        viewModel = new ViewModelProvider(this).get(LibraryViewModel.class);
        viewModel.setCateId(categoryId);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                              @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_library, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        loadingView = view.findViewById(R.id.loadingView);
        networkFailContainer = view.findViewById(R.id.network_fail_container_cl);
        TextView errorText = view.findViewById(R.id.error_tv);
        retryButton = view.findViewById(R.id.retry_btn);
        retryButton.setOnClickListener(this::onRetry);
        pagesRecycler = view.findViewById(R.id.pages_rv);

        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(
                getResources().getDimensionPixelSize(R.dimen.page_rv_normal_space));
        pagesRecycler.addItemDecoration(itemDecoration);
        // Grid layout: 2 columns.
        layoutManager = new GridLayoutManager(getContext(), 2);
        pagesRecycler.setLayoutManager(layoutManager);
        // The adapter starts with no pages; the list arrives through onPageListChanged.
        pageAdapter = new PageListAdapter(this, null);
        pagesRecycler.setAdapter(pageAdapter);

        // Pull-to-scale effect on RecyclerView; releasing the pull refreshes the list.
        RecyclerScaleHelper scaleHelper = new RecyclerScaleHelper(new RecyclerViewWrapper(pagesRecycler), 1.8f, 1.0f, -1);
        // While the list is pulled (scale > 0), the spinner shows and the flag is set. The first
        // callback after release refreshes once and clears the flag, so one pull gives exactly one
        // refresh.
        scaleHelper.setOnScaleListener((controller, type, scale) -> {
            if (scale > 0) {
                refreshing = true;
                refreshLayout.setRefreshing(true);
            } else if (refreshing) {
                viewModel.refresh();
                refreshing = false;
            }
        });

        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        refreshLayout.setOnRefreshListener(() -> viewModel.refresh());

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Observers are tied to the view lifecycle, so they stop when the view is destroyed.
        // showError reads both the list and the refreshing state, so it runs from each observer.
        viewModel.getPageList().observe(getViewLifecycleOwner(),
                this::onPageListChanged);

        // Inside this lambda, refreshing is the LiveData value, not the field of the same name.
        viewModel.getIsRefreshing().observe(getViewLifecycleOwner(), refreshing -> {
            refreshLayout.setRefreshing(refreshing);
            showError();
        });

        viewModel.getErrorMessage().observe(getViewLifecycleOwner(), error -> {
            showError();
        });

        viewModel.getIsPremium().observe(getViewLifecycleOwner(), this::onPremiumChanged);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Open the page of a pending reward if its unlock was already reported.
        if (pendingReward != null && PendingReward.isPending(pendingReward)) {
            PendingReward.resume(pendingReward);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any pending reward is dropped with the view. A reward earned later then finds nothing
        // to report.
        pendingReward = null;
    }

    // ---- Page-level action handlers ----

    @Override
    public void onPageClick(@Nullable RemotePageItem item, @Nullable PageListAdapter.ColorPageItemViewHolder viewHolder, int position) {
        // Runs for every click, including a null item, before any other check.
        AdHelper.showReward(this, item);

        hideBannerAd();
        if (item == null) {
            return;
        }
        // Recorded before launchPage, which reads it. Any earlier pending reward is discarded.
        clickPosition = position;
        pendingReward = null;

        AdStatsTracker.getInstance().startColorStats(item.getRawId(), categoryId, clickPosition);

        // Pages that are not completed and not downloaded yet need network (unless built in) and free storage.
        Work work = item.getWork();
        // Only progress of exactly 100 counts as completed. Completed or downloaded pages skip the
        // network and storage checks.
        boolean isCompleted = work != null && work.getProgress() == 100;

        if (!isCompleted && !viewModel.getDataRepository().isDownloaded(item.getRawId())) {
            float storageGb = DeviceUtils.getFreeStorageGb(getContext());
            boolean isBuiltIn = item.isBuildIn();
            boolean isNetworkAvailable = DeviceUtils.isNetworkAvailable(getContext());
            // At least 5.0 GB must be free; for example, 4.9 blocks the page.
            boolean hasSufficientStorage = storageGb >= 5.0f;

            // The download starts only with network (or a built-in page) and enough storage. The
            // checks below then decide whether to stop.
            if (isNetworkAvailable || isBuiltIn) {
                if (hasSufficientStorage) {
                    viewModel.getDataRepository().enqueueDownload(item);
                }
            }

            // Offline and not built in: the network toast shows and the storage check is never
            // reached.
            if (!isNetworkAvailable && !isBuiltIn) {
                ToastHelper.makeToast(getContext(), 0)
                        .setTitle(getString(R.string.network_error_title))
                        .setMessage(getString(R.string.check_internet))
                        .setGravity(Gravity.CENTER, 0, 0)
                        .show();
                return;
            }

            // A built-in page with too little storage is not downloaded and stops here with the
            // disk-space toast.
            if (!hasSufficientStorage) {
                String errorMsg = "Insufficient storage space: " + storageGb;
                CrashLogger.logError(Log.WARN, "LibraryFragment", errorMsg,
                        new Exception(errorMsg));
                Toast.makeText(getContext(), R.string.check_disk_space, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Case 1: locked page without a work — start the unlock flow
        if (item.isLock() && item.getWork() == null && !isPremium) {
            // Both branches end with the page held in pendingReward. It opens only after the
            // unlock is reported and the fragment resumes.
            if (isRewardReady()) {
                AdStatsTracker.getInstance().startAdStats(item.getRawId(),categoryId, clickPosition, "reward", "unlock");
                playRewardAd();
            } else {
                showBannerAd();
                RewardLoadingDialog.newInstance().show(getChildFragmentManager(),null);
            }
            pendingReward = new PendingReward(item);
            return;
        }

        // Case 2: work exists → operation dialog
        if (item.getWork() != null) {
            // Any existing work, finished or not, goes through the operation dialog. A page with
            // no work opens directly with autoPlay true.
            openWorkDialog(item.getRawId(), position);
        } else {
            // Case 3: no work yet → open page directly
            launchPage(item.getRawId(), true);
        }
    }

    @Override
    public void onFavoriteClick(@Nullable RemotePageItem item, int position) {
        if (getActivity() != null && getActivity() instanceof HostActivity) {
            ((HostActivity) getActivity()).onFavoriteToggled(item.getRawId(), item.isFavorite(), categoryId, position);
        }
    }

    /**
     * The field can stay false even when premium is true (remote config). The adapter gets the
     * combined field, not the argument.
     */
    private void onPremiumChanged(Boolean isPremium) {
        updatePremium(isPremium);
        if (pageAdapter != null) {
            pageAdapter.setAllUnlocked(this.isPremium);
        }
    }

    /**
     * showError runs before setPages and reads the list LiveData, which already holds the new
     * value.
     */
    private void onPageListChanged(ArrayList<RemotePageItem> remotePageItems) {
        showError();
        if (pageAdapter != null) {
            pageAdapter.setPages(remotePageItems);
        }
    }

    /**
     * Holds a page whose unlock is pending. The page is opened once both
     * notifyUnlocked() and resume() have been called, in either order.
     */
    public class PendingReward {
        public RemotePageItem item;        // the page that triggered the unlock flow
        public boolean unlocked;           // set once the unlock was reported before resuming
        public boolean resumed;            // set once resumed before the unlock was reported

        public PendingReward(RemotePageItem item) {
            this.item = item;
        }

        /**
         * Pending while an item is held. clear() ends it, so one reward opens its page at most
         * once.
         */
        public static boolean isPending(PendingReward reward) {
            return reward.hasItem();
        }

        public final boolean hasItem() {
            return item != null;
        }

        public static void notifyUnlocked(PendingReward reward) {
            reward.onUnlocked();
        }

        /**
         * The unlock is saved in the repository every time, before the order flags are checked.
         * Whichever of onUnlocked and tryOpen runs second opens the page.
         */
        public final void onUnlocked(){
            if (item == null) {
                return;
            }
            viewModel.getDataRepository().getUnlockRepository().unlock(item.getRawId());
            if (resumed){
                openItem();
            } else{
                unlocked = true;
            }
        }

        public static void resume(PendingReward reward){
            reward.tryOpen();
        }

        /**
         * Opens the page if the unlock was already reported; otherwise
         * marks it to be opened when the unlock arrives.
         */
        public final void tryOpen() {
            if (item == null) return;
            if (unlocked) {
                openItem();
            } else {
                resumed = true;
            }
        }

        /**
         * launchPage already nulls the fragment's pendingReward. clear() also resets this object,
         * so isPending() is false afterwards. Pages opened from a reward use autoPlay false.
         */
        public final void openItem(){
            if (item!=null){
                openWorkOf(LibraryFragment.this,item.getRawId(),false);
            }
            clear();
        }

        public final void clear(){
            item = null;
            unlocked = false;
            resumed = false;
        }

    }

    /**
     * Shows the operation dialog for a page item.
     *
     * @param pageId       the remote page raw ID
     * @param itemPosition position in the list
     */
    public final void openWorkDialog(String pageId, int itemPosition) {
         // The dialog is tagged with its class name and gets this category and list position.
         OperationDialog dialog = OperationDialog.newInstance(pageId,categoryId,itemPosition);
         dialog.show(getChildFragmentManager(), OperationDialog.class.getSimpleName());
    }

    // ==================== OperationDialog.OperationCallback ====================

    /**
     * Called when the user chooses to restart a work; the work is reset
     * and then opened.
     */
    @Override
    public void onRestart(@Nullable Work work) {
        if (work != null && viewModel != null) {
            // The reset runs with a callback, and the page opens from it. openWorkAfter ignores
            // the Boolean result.
            viewModel.getDataRepository().getWorkStorage().resetWork(work.getWorkId(), reset -> openWorkAfter(work, reset));
        }
    }

    private void openWorkAfter(Work work, Boolean reset) {
        launchPage(work.getWorkId(), true);
    }

    /**
     * Called when the user chooses to delete a work.
     */
    @Override
    public void onDelete(@Nullable Work work) {
        if (work != null && viewModel != null) {
            // Nothing follows the delete: the callback is null.
            viewModel.getDataRepository().getWorkStorage().deleteWorkAsync(work.getWorkId(), true, null);
        }
    }

    /**
     * Called when the user chooses to continue a work; opens the page.
     */
    @Override
    public void onContinue(@Nullable Work work) {
        if (work != null && viewModel != null) {
            launchPage(work.getWorkId(), true);
        }
    }

    // ==================== Helpers ====================

    /**
     * Asks the host activity to show the banner ad.
     */
    public final void showBannerAd() {
        Activity h = getActivity();
        if (h instanceof HostActivity) {
            ((HostActivity) h).showBanner();
        }
    }

    /**
     * Asks the host activity to hide the banner ad.
     */
    public final void hideBannerAd() {
        Activity h = getActivity();
        if (h instanceof HostActivity) {
            ((HostActivity) h).hideBanner();
        }
    }

    public static LibraryViewModel getViewModelOf(LibraryFragment fragment){
        return fragment.viewModel;
    }

    public static void openWorkOf(LibraryFragment fragment,String id,boolean autoPlay){
        fragment.launchPage(id,autoPlay);
    }


    /**
     * Asks the host activity to play the rewarded ad that unlocks the page.
     */
    public final void playRewardAd() {
        Activity h = getActivity();
        if (h instanceof HostActivity) {
            ((HostActivity) h).playRewardAd(UnlockType.REWARD);
        }
    }

    /**
     * Shows the loading view or the network error screen while no page list is loaded.
     */
    public final void showError() {
        // While no list is loaded, the spinner shows during refresh and the error container
        // otherwise. Both hide once any list, even an empty one, is set.
        boolean refreshing=viewModel.getIsRefreshing().getValue();
        boolean showError=(viewModel.getPageList().getValue() == null);
        if (showError) {
            if (refreshing) {
                loadingView.setVisibility(View.VISIBLE);
                networkFailContainer.setVisibility(View.GONE);
            } else {
                loadingView.setVisibility(View.GONE);
                networkFailContainer.setVisibility(View.VISIBLE);
            }
        } else {
            networkFailContainer.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
        }
    }

    public final void updatePremium(boolean premium) {
        // Locks are removed only when the user is premium and remote config allows it.
        this.isPremium = premium && RemoteConfigManager.getInstance().isRemoveLockForPremium();
    }

    /**
     * Asks the host activity to open the given page.
     *
     * @param pageId   the work/page ID
     * @param autoPlay passed on to the host
     */
    public final void launchPage(String pageId, boolean autoPlay) {
        // Launching any page, including from openItem, drops the pending reward. This happens
        // before the null check.
        pendingReward = null;
        if (pageId == null) {
            return;
        }
        // hostActivity is set in onAttach and cleared in onDetach, so nothing opens while detached
        // or under another activity type.
        if (hostActivity != null && hostActivity instanceof HostActivity) {
            ((HostActivity) hostActivity).openColoringPage(this, pageId, categoryId, clickPosition, autoPlay);
        }
    }

    public final boolean isRewardReady() {
        Activity h = getActivity();
        return h instanceof HostActivity && ((HostActivity) h).isRewardReady();
    }

    // ==================== Retry from network error screen ====================

    private void onRetry(View view) {
        viewModel.refresh();
    }

    // ==================== Back Press Handling ====================

    @Override
    public boolean onBackPressed() {
        // Always false: this page leaves back to the host.
        return false;
    }


    /**
     * Reports the unlock of a pending reward page when the reward is earned.
     *
     * @return true if the reward was consumed by this fragment
     */
    @Override
    public boolean onRewardEarned() {
        // The reward is consumed only while a page waits for it. If the fragment has not resumed
        // yet, this sets unlocked, and the next onResume opens the page.
        if (pendingReward != null) {
            if (PendingReward.isPending(pendingReward)){
                PendingReward.notifyUnlocked(pendingReward);
                return true;
            }
        }
        return false;
    }
}
