/*
 * Button helper that saves an image into a gallery album off the main thread and reports progress
 * through SaveCallback. bind resolves the album path and stores the callback, and it has to be
 * called before save. save checks the storage permission on API levels below 29, then calls
 * onStart and runs FileUtils.saveImageToAlbum on the io scheduler under a timestamped file name.
 * The outcome comes back on the main thread, as onSuccess, or as a toast followed by onFailure
 * when the save throws.
 */
package com.mitadex.book.view;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import app.common.PermissionUtils;
import app.common.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.mitadex.book.utils.FileUtils;

public class SaveButton extends AppCompatButton {
    public static final String TAG = SaveButton.class.getSimpleName();

    public String albumName;

    /**
     * May be null; every callback invocation is guarded.
     */
    public SaveCallback callback;

    public SaveButton(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public SaveButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void bind(String galleryFolderName, SaveCallback callback) {
        // The folder name is turned into a path by FileUtils against this button's context.
        this.albumName = FileUtils.resolvePath(getContext(), galleryFolderName);
        this.callback = callback;
    }

    public void save() {
        // Below API 29, a missing WRITE_EXTERNAL_STORAGE grant stops the save and reports only
        // onNoPermission, without onStart.
        if (Build.VERSION.SDK_INT < 29 && !PermissionUtils.hasPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (callback != null) {
                callback.onNoPermission();
            }
            return;
        } else {
            if (callback != null) {
                callback.onStart();
            }
        }

        SaveButton button = this;
        Observable.create(new ObservableOnSubscribe<Boolean>() {
                    @Override
                    public void subscribe(ObservableEmitter<Boolean> emitter) throws java.lang.Exception {
                        // The HH pattern is a 24-hour clock; only saves within the same second
                        // share a name.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                        Date date = new Date();
                        String fileName = formatter.format(date) + ".png";

                        // The final argument is passed through to FileUtils unchanged.
                        boolean fileCreated = FileUtils.saveImageToAlbum(getContext(), albumName, fileName, "ArtNumberColoring");

                        // A false result is thrown as an exception, so it reaches onSaveError
                        // rather than the false branch of onSaveResult.
                        if (!fileCreated) {
                            throw new java.lang.Exception("Fail save workBitmap to Album");
                        }
                        emitter.onNext(fileCreated);

                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(b -> button.onSaveResult(b), e -> button.onSaveError(e));
    }

    private void onSaveResult(Boolean result) throws java.lang.Exception {
        if (result) {
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    private void onSaveError(Throwable throwable) throws java.lang.Exception {
        // The toast shows the thrown exception's message.
        ToastUtils.showToast(getContext(), "save img fail:" + throwable.getMessage());

        if (callback != null) {
            callback.onFailure();
        }
    }

    public interface SaveCallback {
        void onSuccess();

        void onFailure();

        void onNoPermission();

        void onStart();
    }
}
