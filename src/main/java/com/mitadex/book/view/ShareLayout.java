/*
 * Shows a two-button strip that either saves the current work's image to the device album or hands
 * it to a share helper. Both actions use workId, which callers set before a click. Saving first
 * checks storage permission on older Android versions, then copies the file on an IO thread and
 * reports back on the main thread through SaveImgCallback. Callbacks are nullable fields, so each
 * notification is skipped when none is set.
 */
package com.mitadex.book.view;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.mitadex.book.utils.FileUtils;
import com.zhige.game.chpyszts.mmy.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import analytics.AnalyticsLogger;
import host.HostActivity;
import app.common.PermissionUtils;
import app.common.ShareHelper;
import app.common.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class ShareLayout extends ConstraintLayout implements View.OnClickListener {

    public static final String TAG = ShareLayout.class.getSimpleName();

    /**
     * Read at click time by both actions, so it must be set before the buttons are pressed.
     */
    public String workId;

    public interface ItemClickCallback {
        void onItemClick();
    }

    public ItemClickCallback itemClickCallback;

    public interface SaveImgCallback {

        void onPermissionDenied();

        void onSaveStart();

        void onSaveSuccess();

        void onSaveFailed();
    }

    public SaveImgCallback saveImgCallback;

    public ShareLayout(Context context, AttributeSet attr) {
        // Delegates with -1 as the default style attribute so both constructors end in initView.
        this(context, attr, -1);
    }

    public ShareLayout(Context context, AttributeSet attr, int defValue) {
        super(context, attr, defValue);
        initView();
    }

    public final void initView() {
        // Passing this as root attaches the inflated children directly to this view, so the
        // buttons are found through the returned view.
        View root = ViewGroup.inflate(getContext(), R.layout.include_shares_layout, this);
        View.OnClickListener onClickListener = this;
        root.findViewById(R.id.save_ll).setOnClickListener(onClickListener);
        root.findViewById(R.id.share_ll).setOnClickListener(onClickListener);
    }

    @Override
    public void onClick(View v) {
        // Only the two ids registered in initView are handled; any other view id is ignored.
        if (v.getId() == R.id.save_ll) {
            checkPermissionAndSave();
        } else if (v.getId() == R.id.share_ll) {
            shareWork();
        }
    }

    /**
     * Null and empty are treated alike, so an empty id counts as unset.
     */
    public boolean hasWorkId() {
        return !TextUtils.isEmpty(this.workId);
    }


    public void setOnItemClickCallback(ItemClickCallback callback) {
        this.itemClickCallback = callback;
    }

    public void setSaveImgCallback(SaveImgCallback callback) {
        this.saveImgCallback = callback;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }

    public ShareHelper.ShareCallback shareImgCallback;

    public void setShareImgCallback(ShareHelper.ShareCallback shareImgCallback) {
        this.shareImgCallback = shareImgCallback;
    }

    public final void shareWork() {
        AnalyticsLogger.logEvent("share_category", "common_share_btn_click");
        ShareHelper.shareImage(getContext(), workId, shareImgCallback);
    }

    public final void hideBottomNav() {
        Context context = getContext();
        // Does nothing when the context is not a HostActivity.
        if (context instanceof HostActivity) {
            ((HostActivity) context).hideBottomNav();
        }
    }

    public final void checkPermissionAndSave() {
        boolean permission = true;
        // From Android 10 on, saving proceeds without a check; below it the storage permission
        // must already be granted, since this method never requests it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permission = PermissionUtils.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permission) {
            AnalyticsLogger.logEvent("share_category", "save_btn_click");
            // 保存相册

            saveImageToAlbum();
        } else {
            if (this.saveImgCallback != null) {
                this.saveImgCallback.onPermissionDenied();
            }
        }
    }

    public void saveImageToAlbum() {
        if (this.saveImgCallback != null) {
            // Fires on the caller's thread before any background work begins.
            this.saveImgCallback.onSaveStart();
        }
        final String workPath = FileUtils.getWorkFilePath(getContext(), this.workId);
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                // Timestamp name at one-second resolution on a 24-hour clock, so only two saves in
                // the same second produce the same file name.
                String fileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date())
                        + ".png";

                // Runs on an IO thread because of subscribeOn; a false result becomes an
                // exception, so failures reach handleSaveError rather than handleSaveResult.
                boolean result = FileUtils.saveBitmapToAlbum(getContext(),
                        workPath, fileName, "ArtNumberColoring");
                if (result) {
                    e.onNext(true);
                } else {
                    throw new Exception("Fail save workBitmap to Album");
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(success -> handleSaveResult(success),
                        throwable -> handleSaveError(throwable));
    }

    /**
     * Runs on the main thread because of observeOn.
     */
    private void handleSaveResult(Boolean success) throws Exception {
        if (success) {
            if (saveImgCallback != null) {
                saveImgCallback.onSaveSuccess();
            }
        } else {
            if (saveImgCallback != null) {
                saveImgCallback.onSaveFailed();
            }
        }
    }

    private void handleSaveError(Throwable throwable) throws Exception {
        // A failed save yields both a toast with the exception message and onSaveFailed.
        ToastUtils.showToast(getContext(), "save img fail:" + throwable.getMessage());
        if (saveImgCallback != null) {
            saveImgCallback.onSaveFailed();
        }
    }
}
