/*
 * Runs one page's coloring session. onViewCreated wires the views and the settings observers, then
 * calls openPage, which either loads at once or watches the download until it completes. loadPage
 * builds the ColorFiller off the main thread. Once loaded, the filler goes to the surface, and its
 * listener feeds the numbers panel, the hint count, saving and the finished screen, while the view
 * model's state shows or hides the loading and done views. The surface runs only between resume
 * and pause while a filler exists, and onDestroyView cancels a pending load and schedules the
 * filler's destruction.
 */
package com.mitadex.book.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.mitadex.book.activity.BaseMainActivity;
import com.mitadex.book.repository.DownloadManager;
import com.mitadex.book.utils.FileUtils;
import com.mitadex.book.view.AdBounceView;
import com.mitadex.book.view.ShareLayout;
import com.mitadex.book.view.colornumber.ColorNumberPanel;
import com.mitadex.book.view.colornumber.HintToolButton;
import com.mitadex.book.view.colornumber.WaterWaveProgress;
import com.mitadex.book.viewmodel.ColoringViewModel;
import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler.ColorFiller;
import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler.FillerListenerAdapter;
import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.filler.FillerLoader;
import com.mivador.color.paint.number.art.happy.coloring.puzzle.filler.surface.ColorSurface;
import com.zhige.game.chpyszts.mmy.R;

import java.io.File;
import java.util.ArrayList;

import app.common.AdStatsTracker;
import app.common.AppInitializer;
import app.common.ColorRemindCounter;
import app.common.CrashLogger;
import app.common.RateManager;
import app.common.RatingPrefs;
import app.common.RemoteConfigManager;
import app.common.SchedulerProvider;
import backpress.BackPressHandler;
import host.HostActivity;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import section.ColorSection;
import unlock.UnlockType;

/**
 * The coloring screen of one page: it gets the page's zip (downloading it if needed), loads it
 * into a ColorSurface with the saved fills, and drives the numbers panel, hints, settings, the
 * finished screen (replay, save, share, rate prompt) and saving.
 */
public class ColoringFragment extends Fragment implements BackPressHandler {
    /**
     * Keys of the argument bundle written by newInstance and read back in onCreate; arguments
     * survive the fragment being recreated, where plain fields would not.
     */
    private static final String ARGS_PAGE_ID = "args_page_id";
    private static final String ARGS_FROM = "args_from";
    private static final String ARGS_POSITION = "args_position";
    private static final String ARGS_AUTO_PLAY = "args_auto_play";
    /**
     * Request code the reward confirm dialog answers with; onActivityResult plays the reward ad
     * only for this code with result 1.
     */
    public static final int REQUEST_REWARD = 21;

    public ColoringViewModel viewModel;
    public String pageId;
    public String from;
    public int position;
    public boolean autoPlay;

    /**
     * The views are set in onViewCreated; filler stays null until a page has loaded and again
     * after onDestroyView, and the handlers that use it return early on null.
     */
    public ColorSurface surface;
    public ColorFiller filler;
    public ColorNumberPanel panel;
    public HintToolButton hintButton;
    public AdBounceView adBounceView;
    public WaterWaveProgress downloadProgress;
    public View loadingView;
    public View doneView;
    public ImageView doneImage;
    public ShareLayout shareLayout;
    /**
     * True between surface.resume and the matching pause, so startSurface and onPause never resume
     * or pause twice.
     */
    public boolean surfaceRunning;
    /**
     * sound and vibrate mirror the settings LiveData, so listener callbacks can check them without
     * going to the repository.
     */
    public boolean sound;
    public boolean vibrate;
    /**
     * The pending load: non-null from loadPage until success or failure, which the download
     * observer uses to avoid a second load and onDestroyView uses to cancel it.
     */
    public Disposable loading;

    public static ColoringFragment newInstance(String pageId, String from, int position, boolean autoPlay) {
        Bundle args = new Bundle();
        args.putString(ARGS_PAGE_ID, pageId);
        args.putString(ARGS_FROM, from);
        args.putInt(ARGS_POSITION, position);
        args.putBoolean(ARGS_AUTO_PLAY, autoPlay);
        ColoringFragment fragment = new ColoringFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        pageId = args.getString(ARGS_PAGE_ID);
        from = args.getString(ARGS_FROM);
        position = args.getInt(ARGS_POSITION);
        autoPlay = args.getBoolean(ARGS_AUTO_PLAY);
        // Scoped to this fragment, so the view model and its isRateShowed flag outlive a
        // configuration change.
        viewModel = new ViewModelProvider(this).get(ColoringViewModel.class);
        viewModel.setPageId(pageId);
        viewModel.getEventStatsRepository().trackColorStart(pageId, from, position);
        // Needs the remote switch on and an install older than the protect time; with no stored
        // install time secondsSinceInstall gives 0, so even a protect time of 0 fails (0 > 0 is
        // false).
        if (RemoteConfigManager.getInstance().isShowInterstitialOnColorStart()
                && secondsSinceInstall() > RemoteConfigManager.getInstance().getInterstitialOnStartProtectTime()) {
            HostActivity host = host();
            if (host != null) host.showInterstitialForReward();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coloring, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        surface = view.findViewById(R.id.coloring_surface);
        panel = view.findViewById(R.id.coloring_panel);
        hintButton = view.findViewById(R.id.coloring_hint);
        adBounceView = view.findViewById(R.id.coloring_ad_bounce);
        downloadProgress = view.findViewById(R.id.coloring_download_progress);
        loadingView = view.findViewById(R.id.coloring_loading);
        doneView = view.findViewById(R.id.coloring_done);
        doneImage = view.findViewById(R.id.coloring_done_image);
        shareLayout = view.findViewById(R.id.coloring_share);
        shareLayout.setWorkId(pageId);

        // Both back buttons go through the activity's onBackPressed instead of popping the
        // fragment here.
        view.findViewById(R.id.coloring_back).setOnClickListener(v -> requireActivity().onBackPressed());
        view.findViewById(R.id.coloring_done_back).setOnClickListener(v -> requireActivity().onBackPressed());
        view.findViewById(R.id.coloring_settings).setOnClickListener(v -> SettingDialog.newInstance().show(getChildFragmentManager(), "setting"));
        view.findViewById(R.id.coloring_replay).setOnClickListener(v -> replay());
        hintButton.setOnClickListener(v -> onHintClick());
        hintButton.updateHintCount();
        hintButton.setOnRewardAnimDoneListener(() -> hintButton.updateHintCount());
        // Taps on the panel before the page has loaded are dropped.
        panel.setClickListener(number -> {
            if (filler != null) filler.selectGroupByNumberAsync(number);
        });
        // isReady is true only while a host activity is attached and reports isRewardReady.
        adBounceView.setCallback(new AdBounceView.BounceCallback() {
            @Override
            public boolean isReady() {
                HostActivity host = host();
                return host != null && host.isRewardReady();
            }

            @Override
            public void onRemind() {
            }

            @Override
            public void onClicked() {
                playReward();
            }
        });

        Activity activity = getActivity();
        // When the activity has a reward view, its animation is aimed at the hint button, which is
        // also told when the animation ends.
        if (activity instanceof BaseMainActivity && ((BaseMainActivity) activity).rewardView != null) {
            ((BaseMainActivity) activity).rewardView.setDestView(hintButton);
            ((BaseMainActivity) activity).rewardView.setOnAnimEndCallback(hintButton);
        }
        HostActivity host = host();
        // Hidden here and shown again in onDestroyView.
        if (host != null) host.hideBottomNav();

        // These observers follow the view lifecycle, and LiveData hands each one its current value
        // when it becomes active, so sound and vibrate are set before any change.
        viewModel.getSettingsRepository().getAutoNextLiveData().observe(getViewLifecycleOwner(), on -> {
            // Dropped while no filler exists; onFillerLoaded reads auto next and the hint colours
            // itself.
            if (filler != null) filler.setAutoSelectNext(on);
        });
        viewModel.getSettingsRepository().getSoundLiveData().observe(getViewLifecycleOwner(), on -> {
            sound = on;
            panel.setSound(on);
        });
        viewModel.getSettingsRepository().getVibrationLiveData().observe(getViewLifecycleOwner(), on -> {
            vibrate = on;
            panel.setVibrate(on);
        });
        viewModel.getSettingsRepository().getHintPatternLiveData().observe(getViewLifecycleOwner(), pattern -> {
            if (filler != null) applyHintPattern();
        });
        // Any state other than LOADING or COLOR_DONE hides both views.
        viewModel.state.observe(getViewLifecycleOwner(), state -> {
            loadingView.setVisibility(state == ColoringViewModel.State.LOADING ? View.VISIBLE : View.GONE);
            doneView.setVisibility(state == ColoringViewModel.State.COLOR_DONE ? View.VISIBLE : View.GONE);
        });
        openPage();
    }

    public final HostActivity host() {
        Activity activity = getActivity();
        return activity instanceof HostActivity ? (HostActivity) activity : null;
    }

    /**
     * Seconds since the stored install time, or 0 when none is stored; an install 90 000 ms ago
     * gives 90.
     */
    private long secondsSinceInstall() {
        long install = RatingPrefs.getInstallTime(requireContext());
        return install == 0 ? 0 : (System.currentTimeMillis() - install) / 1000;
    }

    /**
     * Loads the page at once when its zip is here, else downloads it first.
     */
    public final void openPage() {
        // A zip already present skips the download path entirely.
        if (viewModel.checkColorResource(pageId)) {
            loadPage();
            return;
        }
        // The library may have started this download already; it is started again only when it
        // has not been, or has failed.
        androidx.lifecycle.LiveData<DownloadManager.TaskState> status = viewModel.getDownloadStatusLiveData(pageId);
        // A null status means no task exists yet for this page.
        if (status == null || status.getValue().getStatus() == DownloadManager.TaskStatus.FAIL) {
            viewModel.download(pageId);
        }
        // Looked up again instead of reusing status, which may have been null before download was
        // called.
        viewModel.getDownloadStatusLiveData(pageId).observe(getViewLifecycleOwner(), state -> {
            if (state.getStatus() == DownloadManager.TaskStatus.RUNNING) {
                downloadProgress.setProgress(state.getProgress());
            } else if (state.getStatus() == DownloadManager.TaskStatus.COMPLETE && filler == null && loading == null) {
                loadPage();
            } else if (state.getStatus() == DownloadManager.TaskStatus.FAIL) {
                onLoadFailed(state.error);
            }
        });
    }

    public final void loadPage() {
        Context context = requireContext().getApplicationContext();
        // Saved fills are read on the calling thread before the background work starts.
        ArrayList<String> fills = viewModel.loadTasks();
        // A built-in page is read from the app's assets unless a copy of its zip exists under
        // Documents/zips; otherwise the zip under the zip base path is used.
        boolean builtIn = viewModel.isBuiltIn() && !FileUtils.existsInDocuments(context, "Documents", "zips", pageId + ".zip");
        String zip = new File(FileUtils.getZipBasePath(context), pageId + ".zip").getPath();
        // Runs the load on the IO scheduler and delivers on main; the disposable is kept in
        // loading for the COMPLETE check and for cancelling in onDestroyView.
        loading = Observable.fromCallable(() -> builtIn
                ? FillerLoader.loadAsset(context, "build_in_pages/" + pageId + ".zip", fills)
                : FillerLoader.loadFile(context, zip, fills))
                .subscribeOn(SchedulerProvider.getIoScheduler())
                .observeOn(SchedulerProvider.getMainScheduler())
                .subscribe(this::onFillerLoaded, this::onLoadFailed);
    }

    private void onFillerLoaded(ColorFiller loaded) {
        // Cleared first so a later COMPLETE state is judged afresh; a filler that arrives after
        // the view is gone is destroyed rather than kept.
        loading = null;
        if (getView() == null) {
            loaded.scheduleDestroy();
            return;
        }
        filler = loaded;
        Boolean autoNext = viewModel.getSettingsRepository().getAutoNextLiveData().getValue();
        // Auto next counts as on when the setting has no value.
        filler.setAutoSelectNext(autoNext == null || autoNext);
        applyHintPattern();
        surface.setDrawable(filler);
        filler.setListener(fillerListener);
        // When not resumed, the surface waits for onResume to call startSurface.
        if (isResumed()) startSurface();
        viewModel.updateState(filler.isAllFilled() ? ColoringViewModel.State.COLOR_DONE : ColoringViewModel.State.COLORING);
        // A page already finished on opening shows its saved preview file, since no preview bitmap
        // is at hand.
        if (filler.isAllFilled()) showDoneImage(null);
    }

    private void onLoadFailed(Throwable e) {
        loading = null;
        // Any Throwable that is not an Exception is wrapped so the logger gets an Exception.
        CrashLogger.logError(Log.WARN, "ColoringFragment", "open page failed: " + pageId, e instanceof Exception ? (Exception) e : new Exception(e));
        if (getContext() != null) {
            Toast.makeText(getContext(), R.string.page_load_failed, Toast.LENGTH_SHORT).show();
        }
        // After a failure the screen is left through the activity's back handling.
        if (getActivity() != null) getActivity().onBackPressed();
    }

    private void applyHintPattern() {
        int[] colors = viewModel.getHintPatternColor();
        filler.setOverlayColors(colors[0], colors[1]);
    }

    private void startSurface() {
        if (filler != null && !surfaceRunning) {
            surface.resume();
            surfaceRunning = true;
        }
    }

    /**
     * With hints left the hint shows the next area; with none the reward is offered.
     */
    public final void onHintClick() {
        if (filler == null) return;
        // A positive count means hints remain; onHintSuccess takes one off only after the filler
        // reports the hint worked.
        if (ColorRemindCounter.getRemindNumber(requireContext()) > 0) {
            filler.selectCurrentNumberAsync();
        } else {
            // The dialog gets this fragment as its target with REQUEST_REWARD, so its answer comes
            // back through onActivityResult.
            RewardConfirmDialog.newInstance().showWithTarget(this, REQUEST_REWARD, getParentFragmentManager());
        }
    }

    public final void playReward() {
        HostActivity host = host();
        if (host != null) host.playRewardAd(UnlockType.DEFAULT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_REWARD && resultCode == 1) {
            playReward();
        }
    }

    private void replay() {
        if (filler == null) return;
        // The done view is hidden for the replay; onPlaybackEnd shows it again.
        doneView.setVisibility(View.GONE);
        filler.startReplayAsync();
    }

    private void showDoneImage(Bitmap preview) {
        if (preview != null) {
            doneImage.setImageBitmap(Bitmap.createBitmap(preview));
        } else {
            // With no bitmap, the preview is read from the previews directory as the page id plus
            // ".png".
            doneImage.setImageURI(android.net.Uri.fromFile(new File(FileUtils.getPreviewDir(requireContext()), pageId + ".png")));
        }
    }

    private void onColorDone() {
        viewModel.updateState(ColoringViewModel.State.COLOR_DONE);
        viewModel.getEventStatsRepository().trackColorDone(pageId, from, position);
        if (sound) AppInitializer.getInstance(requireContext()).playSound("color_done");
        // Short-circuit order means recordColorDone is called on each finish only until the prompt
        // has been shown once for this view model; commitAllowingStateLoss lets the add go through
        // after state is saved.
        if (!viewModel.isRateShowed && RateManager.getInstance(requireContext()).recordColorDone().shouldShowRateDialog()) {
            viewModel.isRateShowed = true;
            getChildFragmentManager().beginTransaction().add(RateUsFragment.newInstance("workDone"), "rate").commitAllowingStateLoss();
        }
    }

    public final FillerListenerAdapter fillerListener = new FillerListenerAdapter() {
        @Override
        public void onProgressList(ArrayList<ColorFiller.GroupInfo> list, float progress) {
            // Each group becomes a section of number, colour, filled areas and total areas, and
            // the panel gets the whole list rebuilt on each call.
            ArrayList<ColorSection> sections = new ArrayList<>();
            for (ColorFiller.GroupInfo info : list) {
                sections.add(new ColorSection(info.number, info.color, info.filledCount, info.areaCount));
            }
            panel.setProgressList(sections);
        }

        @Override
        public void onSelectNumber(int number) {
            panel.selectSection(number);
        }

        @Override
        public void onFillSuccess(int number, int areaCount, float progress, float totalProgress) {
            // The panel's count for that number rises by one per fill; a total progress of 0.734
            // goes to the tracker as 73.
            panel.updateProgress(number, 1);
            AdStatsTracker.getInstance().setColorProgress(Math.round(totalProgress * 100), pageId);
        }

        @Override
        public void onHintSuccess(int number) {
            // Spends one hint by adding -1 to the stored count.
            ColorRemindCounter.increment(requireContext(), -1);
            hintButton.updateHintCount();
            if (sound) AppInitializer.getInstance(requireContext()).playSound("color_hint");
            viewModel.getEventStatsRepository().trackColorTip(pageId, from, position);
        }

        @Override
        public void onAllDone() {
            onColorDone();
        }

        @Override
        public void onData(int type, ArrayList<String> savedData, Bitmap preview, float progress) {
            // Each data callback saves; a progress of 1 or more also refreshes the done image with
            // this preview while the view exists.
            viewModel.save(savedData, preview, progress);
            if (progress >= 1 && getView() != null) showDoneImage(preview);
        }

        @Override
        public void onPlaybackEnd() {
            if (getView() != null) doneView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Also starts a surface whose filler finished loading while the fragment was not resumed.
        startSurface();
        hintButton.updateHintCount();
        adBounceView.scheduleReadyCheck();
        // Paired with accumulateColorTime in onPause, so time is counted per span the page is in
        // front.
        AdStatsTracker.getInstance().markColorStart(pageId);
    }

    @Override
    public void onPause() {
        super.onPause();
        adBounceView.stopCheck();
        if (surfaceRunning) {
            surface.pause();
            surfaceRunning = false;
        }
        AdStatsTracker.getInstance().accumulateColorTime(pageId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling keeps onFillerLoaded from running for a view that is gone; the filler is
        // cleared so no handler uses it afterwards.
        if (loading != null) loading.dispose();
        if (filler != null) {
            filler.scheduleDestroy();
            filler = null;
        }
        HostActivity host = host();
        if (host != null) host.showBottomNav();
    }

    /**
     * Leaving saves what was filled (the surface pauses the filler, which saves) and may show an
     * interstitial; the activity then pops this page.
     */
    @Override
    public boolean onBackPressed() {
        AdStatsTracker.getInstance().reportColorDataFor(pageId);
        HostActivity host = host();
        // The interstitial is requested only when the install is older than the back protect time.
        if (host != null && secondsSinceInstall() > RemoteConfigManager.getInstance().getInterstitialOnBackProtectTime()) {
            host.showInterstitialAfterReward();
        }
        return false;
    }

    /**
     * No unlock waits here, so an earned reward becomes hints.
     */
    @Override
    public boolean onRewardEarned() {
        return false;
    }
}
