/*
 * Shows one grid of the user's works, filtered to unfinished works (progress below 100) or
 * completed ones (progress exactly 100) according to the works_type argument. setupList builds the
 * grid and adapter and seeds the adapter with the view model's current value. It then observes the
 * works LiveData; each update passes through filterWorks and switches between the empty view and
 * the list. The enter transition is postponed in onViewCreated and started by a one-shot pre-draw
 * listener on the list. A click may first queue a download of the work's page, then opens
 * OperationDialog, whose callbacks restart, delete or continue the work.
 */
package com.mitadex.book.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mitadex.book.adapter.MyWorkAdapter;
import com.mitadex.book.model.Work;
import com.mitadex.book.view.SpaceItemDecoration;
import com.mitadex.book.viewmodel.WorkViewModel;
import com.zhige.game.chpyszts.mmy.R;

import java.util.ArrayList;
import java.util.List;

import host.HostActivity;

import backpress.BackPressHandler;

import overscroll.RecyclerScaleHelper;

import app.common.AdStatsTracker;
import app.common.DeviceUtils;
import app.common.ToastHelper;

import overscrolladapter.RecyclerViewWrapper;

/**
 * Fragment showing the user's works, filtered to either unfinished or
 * completed ones.
 */

public class MyWorksFragment extends Fragment implements BackPressHandler, OperationDialog.OperationCallback, MyWorkAdapter.OnWorkItemClickListener {

    /**
     * Scoped to this fragment by ViewModelProvider(this) in setupList, so it stays null until the
     * view is created.
     */
    public WorkViewModel viewModel;
    public ConstraintLayout emptyView;
    public TextView emptyTip;
    public RecyclerView worksRecycler;
    public Activity hostActivity;
    /**
     * Remembered from the last item click and passed to the host when a work is opened.
     */
    public int clickPosition;
    public MyWorkAdapter adapter;
    public View workListView;
    public ViewGroup headerContainer;

    // "unfinished"or "completed" - filter works by progress
    public String worksType;

    /**
     * Any typeWorks other than "unfinished" or "completed" matches no work in filterWorks, so the
     * empty view is always shown.
     */
    public static MyWorksFragment newInstance(String typeWorks) {
        Bundle args = new Bundle();
        args.putString("works_type", typeWorks);
        MyWorksFragment fragment = new MyWorksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        hostActivity=(Activity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args=getArguments();
        if (args!=null){
            // Defaults to "unfinished" when the key is missing. With no arguments at all,
            // worksType stays null and every list filters to empty.
            worksType = args.getString("works_type", "unfinished");
        }
        getActivity().setTitle(R.string.my_works);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_works, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that openWork no longer reaches a detached activity.
        hostActivity=null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        workListView = view.findViewById(R.id.scene_work_list);
        headerContainer = view.findViewById(R.id.common_header_container);
        // Delay the enter transition until the list is ready to draw.
        postponeEnterTransition();
        setupList();
        applyHeaderPadding();
        TextView title = view.findViewById(R.id.common_header_title);
        if (title!=null){
            title.setText(R.string.my_works);
        }
    }


    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onRewardEarned() {
        return false;
    }

    /**
     * Sets up the RecyclerView and ViewModel observer.
     */
    public final void setupList() {
        emptyView=workListView.findViewById(R.id.empty_view);
        emptyTip=workListView.findViewById(R.id.empty_tip_tv);
        // Only "completed" selects the completed text; every other type, null included, gets the
        // unfinished text.
        if ("completed".equals(worksType)){
            emptyTip.setText(getString(R.string.myworks_completed_empty));
        }else{
            emptyTip.setText(getString(R.string.myworks_unfinished_empty));
        }
        worksRecycler = workListView.findViewById(R.id.works_rv);
        worksRecycler.setLayoutManager(new GridLayoutManager(getContext(), 2));

        SpaceItemDecoration itemDecoration =
                new SpaceItemDecoration(
                        getResources().getDimensionPixelSize(R.dimen.page_rv_normal_space));
        worksRecycler.addItemDecoration(itemDecoration);
        viewModel = new ViewModelProvider(this).get(WorkViewModel.class);
        adapter=new MyWorkAdapter(this,null);
        // show the currently loaded works right away
        if (viewModel!=null){
            // The value may be null and is set unfiltered; filtering happens only when
            // onWorksChanged runs.
            adapter.setWorks(viewModel.getWorksLiveData().getValue());
        }
        worksRecycler.setAdapter(adapter);

        // Start the postponed enter transition once the list is about to draw.
        worksRecycler.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself, so the postponed transition is started only once.
                worksRecycler.getViewTreeObserver().removeOnPreDrawListener(this);
                startPostponedEnterTransition();
                // Returning true lets this frame draw normally.
                return true;
            }
        });

        // Pull-to-scale effect
        new RecyclerScaleHelper(new RecyclerViewWrapper(worksRecycler), 1.8f, 1.0f, -1);

        // Observe works LiveData → update adapter
        viewModel.getWorksLiveData().observe(getViewLifecycleOwner(),this::onWorksChanged);
    }


    /**
     * Shows the work operation dialog for the clicked work, downloading
     * its page first if needed.
     */
    @Override
    public void onItemClick(@Nullable Work work, @Nullable MyWorkAdapter.WorkItemViewHolder workItemViewHolder, int position) {
        if (work == null) {
            return;
        }
        clickPosition = position;
        AdStatsTracker.getInstance().startColorStats(work.getRawId(),"myworks",position);
        
        // Check if page need download
        if (work.getProgress() < 100 && !viewModel.getDataRepository().isDownloaded(work.getRawId())) {
            boolean h5Check = DeviceUtils.isNetworkAvailable(getActivity());
            if (!h5Check) {
                ToastHelper.makeToast(getContext(), 0)
                        .setTitle(getString(R.string.network_error_title))
                        .setMessage(getString(R.string.check_internet))
                        .setGravity(Gravity.CENTER, 0, 0)
                        .show();
                return;
            }
            // The download is only queued; the dialog below opens at once without waiting for it.
            viewModel.getDataRepository().enqueueDownloadById(work.getRawId());
        }
        
        // The dialog is keyed by the work ID, while the stats call above uses the raw page ID.
        showOperationDialog(work.getWorkId(), position);
        Activity h = getActivity();
        if (h instanceof HostActivity) {
            ((HostActivity) h).hideBanner();
        }
    }

    // ==================== OperationDialog.OperationCallback ====================

    @Override
    public void onRestart(@Nullable Work work) {
        if (work != null && viewModel != null) {
            // The reset runs asynchronously; the work is opened from its callback whatever result
            // value is passed.
            viewModel.getDataRepository().getWorkStorage().resetWork(work.getWorkId(), reset -> openWork(work.getWorkId()));
        }
    }

    @Override
    public void onDelete(@Nullable Work work) {
        if (work != null && viewModel != null) {
            // The deletion result is passed to a no-op and not used.
            viewModel.getDataRepository().getWorkStorage().deleteWorkAsync(work.getWorkId(), true, deleted -> {
                ignoreResult(deleted);
            });
        }
    }
    public static void ignoreResult(Boolean result){}

    @Override
    public void onContinue(@Nullable Work work) {
        if (work != null && viewModel != null) {
            openWork(work.getWorkId());
        }
    }

    /**
     * Shows the work operation dialog for the clicked work.
     */
    public final void showOperationDialog(String workId, int position) {
        // "myworks" stands in for a category ID here, in the stats call, and in openWork.
        OperationDialog dialog = OperationDialog.newInstance(workId,"myworks",position);
        dialog.show(getChildFragmentManager(),OperationDialog.class.getSimpleName());
    }

    public final void openWork(String workId) {
        // Null or empty IDs are ignored; nothing is opened.
        if (TextUtils.isEmpty(workId)) return;
        if (hostActivity != null && hostActivity instanceof HostActivity) {
            ((HostActivity) hostActivity).openColoringPage(this, workId, "myworks", clickPosition, true);
        }
    }

    public final void showEmptyView(){
        emptyView.setVisibility(View.VISIBLE);
        worksRecycler.setVisibility(View.GONE);
    }

    public final void showWorkList(){
        emptyView.setVisibility(View.GONE);
        worksRecycler.setVisibility(View.VISIBLE);
    }

    private void onWorksChanged(ArrayList<Work>works){
        List<Work> filtered = filterWorks(works, worksType);
        // A null result (no works) and an empty one (none match) both show the empty view, and the
        // adapter keeps its previous list.
        if (filtered==null || filtered.size()==0){
            showEmptyView();
            return;
        }
        showWorkList();
        adapter.setWorks(filtered);
    }

    public final List<Work> filterWorks(List<Work> works, String type) {
        // Returns null for missing input but an empty list when nothing matches. For example,
        // progresses 40, 100 and 100 give two works for "completed" and one for "unfinished".
        if (works == null || works.size()==0) {
            return null;
        }
        List<Work> filtered = new ArrayList<>();
        int size = works.size();
        for (int i = 0; i < size; i++) {
            Work w = works.get(i);
            if ("unfinished".equals(type) && w.getProgress() < 100) {
                filtered.add(w);
            } else if ("completed".equals(type) && w.getProgress() == 100) {
                filtered.add(w);
            }
        }
        return filtered;
    }


    // add the host activity's top inset to the header padding
    public final void applyHeaderPadding() {
        if (headerContainer == null) {
            return;
        }
        Activity a = getActivity();
        if (!(a instanceof HostActivity)) {
            return;
        }
        // The top inset is added to the header's current padding, so repeated calls add it
        // repeatedly.
        Rect rect = ((HostActivity) a).getStatusBarPadding();
        headerContainer.setPadding(
                headerContainer.getPaddingLeft(),
                headerContainer.getPaddingTop() + rect.top,
                headerContainer.getPaddingRight(),
                headerContainer.getPaddingBottom());
    }

    /**
     * Exposes the RecyclerView of the given fragment.
     */
    public static RecyclerView getRecycler(MyWorksFragment fragment) {
        // Null until setupList has run for the fragment's view.
        return fragment.worksRecycler;
    }
}
