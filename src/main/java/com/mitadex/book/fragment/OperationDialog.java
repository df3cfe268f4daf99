/*
 * Shows a bottom-sheet menu of actions for one saved work, picked by the id passed in the
 * arguments along with the source screen and position that the analytics logs carry.
 * onCreateDialog reads the arguments and loads the Work, and onViewCreated then sizes the preview
 * and chooses the buttons by whether progress is 100. Continue, restart and delete are passed to
 * an OperationCallback found on the parent fragment or else on the activity; in this class,
 * restart and delete run only after a child ConfirmDialog reports back through onConfirm. Saving
 * goes through SaveButton, whose callbacks show a waiting fragment and then a result toast.
 */
package com.mitadex.book.fragment;

import android.Manifest;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.mitadex.book.model.BaseRemoteLog;
import com.mitadex.book.model.RemotePageItem;
import com.mitadex.book.model.Work;
import com.mitadex.book.repository.PageRepository;
import com.mitadex.book.repository.WorkStorage;
import com.mitadex.book.utils.FileUtils;
import com.mitadex.book.utils.RemoteLogger;
import com.mitadex.book.view.SaveButton;
import com.zhige.game.chpyszts.mmy.R;

import app.common.CrashLogger;
import app.common.PermissionUtils;
import app.common.ShareHelper;
import app.common.ToastUtils;

public class OperationDialog extends BottomSheetDialogFragment implements View.OnClickListener, ConfirmDialog.ConfirmListener {

    /**
     * Argument keys written by newInstance and read back in onCreateDialog.
     */
    private static final String ARGS_WORK_ID = "args_work_id";
    private static final String ARGS_FROM = "args_from";
    private static final String ARGS_FROM_POSITION = "args_from_position";

    /**
     * Null when the dialog has no arguments; it is used for the repository lookup, the image path
     * and the log entries.
     */
    public String workId;
    /**
     * Null when storage has no work for workId, in which case the sheet offers continue and skips
     * the preview image.
     */
    public Work work;
    public SaveButton saveButton;
    public String from;
    public int fromPosition;
    /**
     * Set only by showWaitingDelayed; showSaveResultDelayed uses it to tell whether a save ever
     * started.
     */
    public WaitingFragment waitingFragment;
    /**
     * Kept so delayed posts have a view to run on, and set to null in onDestroy so late callbacks
     * post nothing.
     */
    public AppCompatImageView imageView;

    public OperationDialog() {
    }

    /**
     * The values go into the arguments bundle rather than into fields, so they are still there
     * when the system re-creates the fragment.
     */
    public static OperationDialog newInstance(String workId, String from, int fromPosition) {
        Bundle args = new Bundle();
        args.putString(ARGS_WORK_ID, workId);
        args.putString(ARGS_FROM, from);
        args.putInt(ARGS_FROM_POSITION, fromPosition);
        OperationDialog dialog = new OperationDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onConfirm(int requestCode) {
        // Request codes match those passed to ConfirmDialog: 100 comes from confirmDelete and 200
        // from confirmRestart. Any other code is ignored. A confirmed delete or restart also clears
        // the work's folder of the old per-work layout.
        if(requestCode == 100) {
            deleteWork();
            WorkStorage.clearWorkDir(getContext(), workId);
            dismissAllowingStateLoss();
        } else if(requestCode == 200) {
            restartWork();
            WorkStorage.clearWorkDir(getContext(), workId);
            dismissAllowingStateLoss();
        }
    }

    /**
     * Cancelling either confirmation leaves the sheet open and changes nothing.
     */
    @Override
    public void onCancel(int requestCode) {

    }

    @Override
    public void onClick(View view) {
        // The preview image is also routed here, but it has no case, so tapping it does nothing.
        // Only continue and close dismiss the sheet right away; save keeps it open so the save
        // callbacks still have imageView.
        switch (view.getId()) {
            case R.id.operation_save:
                saveButton.save();
                break;

            case R.id.operation_trash:
                confirmDelete();
                break;

            case R.id.operation_restart:
                confirmRestart();
                break;

            case R.id.operation_continue:
                continueWork();
                dismissAllowingStateLoss();
                break;

            case R.id.operation_share:
                shareWork();
                break;

            case R.id.close_icon:
                dismissAllowingStateLoss();
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The Work is loaded here because the dialog is built before the view, so work is ready
        // when onViewCreated chooses the buttons.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if(getArguments() != null) {
            workId = getArguments().getString(ARGS_WORK_ID);
            from = getArguments().getString(ARGS_FROM);
            fromPosition = getArguments().getInt(ARGS_FROM_POSITION);
        }
        PageRepository repository = PageRepository.getInstance(getContext().getApplicationContext());
        work = repository.getWorkStorage().getWork(workId);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_operation, container, false);
    }

    @Override
    public int getTheme() {
        return R.style.OperationDialogStyle;
    }

    @Override
    public void onDestroy() {
        imageView = null;
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener removes itself on its first call, so the sheet is forced to expanded only
        // once. Doing this after layout makes it open at full height instead of its peek height.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                Dialog dialog = getDialog();
                if(dialog != null) {
                    View layout = dialog.findViewById(R.id.design_bottom_sheet);
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(layout);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
        imageView = view.findViewById(R.id.operation_image);
        PageRepository repository = PageRepository.getInstance(getContext().getApplicationContext());
        RemotePageItem pageItem = repository.findPageItem(workId);
        // With no page item the ratio is 1.0, which gives a square preview. The dimension sets the
        // height, and the width follows it: 200 px with ratio 0.75 gives 150 × 200.
        float ratio = pageItem == null ? 1.0f : pageItem.getRatio();
        float imageWidth = getResources().getDimension(R.dimen.operation_image_width);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)imageView.getLayoutParams();
        params.width = (int)(imageWidth * ratio);
        params.height = (int)imageWidth;
        imageView.setLayoutParams(params);

        view.findViewById(R.id.close_icon).setOnClickListener(this);
        View continueView = view.findViewById(R.id.operation_continue);
        View shareView = view.findViewById(R.id.operation_share);
        saveButton = view.findViewById(R.id.operation_save);
        // A work at progress 100 gets share and save; any other work, or no work at all, gets
        // continue instead.
        if(work != null && work.getProgress() == 100) {
            continueView.setVisibility(View.GONE);
            shareView.setVisibility(View.VISIBLE);
            shareView.setOnClickListener(OperationDialog.this);
            saveButton.setVisibility(View.VISIBLE);
            // The save callbacks run the waiting dialog and the result toast through delayed posts
            // on imageView, while the sheet still has it.
            saveButton.bind(work.getWorkId(), new SaveButton.SaveCallback() {
                @Override
                public void onSuccess() {
                    RemoteLogger.sendLog(new BaseRemoteLog("save",
                            getWorkId(OperationDialog.this), getFrom(OperationDialog.this),
                            getFromPosition(OperationDialog.this)));
                    showSaveResultDelayed(true);
                }

                @Override
                public void onNoPermission() {
                    // Asks for storage write permission on the activity with request code 12.
                    PermissionUtils.requestPermissionIfNeeded(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            12);
                }

                @Override
                public void onFailure() {
                    showSaveResultDelayed(false);
                }

                @Override
                public void onStart() {
                    showWaitingDelayed();
                }
            });
            // A click reaches onClick, which calls saveButton.save().
            saveButton.setOnClickListener(this);
        } else {
            continueView.setVisibility(View.VISIBLE);
            shareView.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            continueView.setOnClickListener(OperationDialog.this);
        }
        view.findViewById(R.id.operation_restart).setOnClickListener(this);
        view.findViewById(R.id.operation_trash).setOnClickListener(this);
        view.findViewById(R.id.operation_image).setOnClickListener(this);
        if (work != null) {
            // The memory cache is skipped, and the signature includes the work's last-modified
            // time, so an image saved again gets a new cache key rather than the old picture.
            RequestOptions requestOptions = new RequestOptions()
                    .skipMemoryCache(true)
                    .dontAnimate()
                    .priority(Priority.HIGH)
                    .signature(new MediaStoreSignature("png", work.getLastModified(), 1));
            Glide.with(this)
                    .load(FileUtils.getWorkImagePath(getContext(), workId))
                    .apply(requestOptions)
                    .into(imageView);
        }
    }

    /**
     * A parent fragment wins over the activity. If neither implements the interface this returns
     * null, and continue, restart and delete then do nothing.
     */
    public final OperationCallback getCallback() {
        Fragment fragment = getParentFragment();
        if(fragment instanceof OperationCallback) {
            return (OperationCallback)fragment;
        }
        FragmentActivity activity = getActivity();
        if(activity instanceof OperationCallback) {
            return (OperationCallback)activity;
        }
        return null;
    }

    /**
     * Static accessors that the anonymous save and share callbacks use to read the log fields.
     */
    public static String getWorkId(OperationDialog dialog) {
        return dialog.workId;
    }

    public static String getFrom(OperationDialog dialog) {
        return dialog.from;
    }

    public static int getFromPosition(OperationDialog dialog) {
        return dialog.fromPosition;
    }

    /**
     * A waiting fragment already in the child manager under the same tag is reused, so a second
     * start does not add another. Its arguments are replaced each time.
     */
    public void showWaitingDelayed() {
        Fragment oldFragment = getChildFragmentManager().findFragmentByTag(WaitingFragment.TAG);
        if(oldFragment == null) {
            waitingFragment = new WaitingFragment();
        } else {
            waitingFragment = (WaitingFragment)oldFragment;
        }
        Bundle bundle = new Bundle();
        // waiting type shown while the image is being saved
        bundle.putInt("waiting_type", 2);
        waitingFragment.setArguments(bundle);
        // Showing is deferred by 100 ms. showWaitingDialog checks that the fragment is still
        // attached to an activity before using the child manager; after onDestroy there is no
        // view to post on and nothing is shown.
        if (imageView != null) imageView.postDelayed(() -> showWaitingDialog(), 100);
    }

    private void showWaitingDialog() {
        if (getActivity() != null) {
            waitingFragment.show(getChildFragmentManager(), WaitingFragment.TAG);
        }
    }

    /**
     * With no waiting fragment, no save was ever started, so no toast is shown.
     */
    public void showSaveResultDelayed(boolean saveSuccess) {
        if (waitingFragment == null) {
            return;
        }
        // The 800 ms delay keeps the waiting indicator visible for a moment before it is replaced
        // by the toast. A result that arrives after the sheet was destroyed shows nothing.
        if (imageView != null) imageView.postDelayed(() -> showSaveResult(saveSuccess), 800);
    }

    private void showSaveResult(boolean saveSuccess) {
        if (getActivity() != null) {
            waitingFragment.dismissAllowingStateLoss();
            ToastUtils.showToastRes(getContext(), saveSuccess ? R.string.save_img_success : R.string.save_img_failed);
        }
    }

    /**
     * Any exception from showing, for example after the host has saved its state, is logged at
     * level 5 and the sheet is not shown.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (Exception e) {
            CrashLogger.logError(5, "OperationDialog", "open operation dialog failed", e);
        }
    }

    /**
     * Only a successful share is logged; the start and failure callbacks do nothing.
     */
    public final void shareWork() {
        ShareHelper.shareImage(getContext(), workId, new ShareHelper.ShareCallback() {
            @Override
            public void onShareStart() {
            }

            @Override
            public void onShareSucceeded() {
                RemoteLogger.sendLog(new BaseRemoteLog("share",
                        getWorkId(OperationDialog.this), getFrom(OperationDialog.this),
                        getFromPosition(OperationDialog.this)));
            }

            @Override
            public void onShareFailed() {
            }
        });
    }

    public final void continueWork() {
        OperationCallback callback = getCallback();
        if(callback != null) {
            callback.onContinue(work);
        }
    }

    public final void restartWork() {
        OperationCallback callback = getCallback();
        if(callback != null) {
            callback.onRestart(work);
        }
    }

    public final void deleteWork() {
        OperationCallback callback = getCallback();
        if(callback != null) {
            callback.onDelete(work);
        }
    }

    /**
     * Request code 200 selects the restart branch of onConfirm, and code 100 in confirmDelete
     * selects delete. Both confirmations live in the child fragment manager, so their lifetime is
     * bound to this sheet.
     */
    public final void confirmRestart() {
        ConfirmDialog dialog = ConfirmDialog.newInstance(200,
                getString(R.string.restart_confirm),
                null,
                getString(R.string.restart),
                getString(R.string.cancel));
        dialog.show(getChildFragmentManager(), "confirm_restart");
    }

    public final void confirmDelete() {
        ConfirmDialog dialog = ConfirmDialog.newInstance(100,
                getString(R.string.delete_confirm),
                null,
                getString(R.string.delete),
                getString(R.string.cancel));
        dialog.show(getChildFragmentManager(), "confirm_trash");
    }

    /**
     * Each method receives the work loaded in onCreateDialog, which can be null.
     */
    public interface OperationCallback {
        void onRestart(Work work);
        void onContinue(Work work);
        void onDelete(Work work);
    }
}
