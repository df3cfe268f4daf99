/*
 * Shares a work's image with other apps through an ACTION_SEND intent, exposing the file through a
 * FileProvider content Uri. The callback is optional. It gets onShareStart first, then
 * onShareSucceeded after startActivity returns, or onShareFailed if any step throws, and the
 * boolean result matches that outcome.
 */
package app.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.mitadex.book.utils.FileUtils;
import com.zhige.game.chpyszts.mmy.R;

import java.io.File;

public class ShareHelper {

    public static boolean shareImage(Context context, String workId, ShareCallback shareCallback) {
        try {
            if (shareCallback != null) {
                shareCallback.onShareStart();
            }
            String workPath = FileUtils.getWorkFilePath(context, workId);
            // A null or empty path becomes an exception, so the catch block reports it as a failed
            // share.
            if (TextUtils.isEmpty(workPath)) {
                throw new Exception("Fail create work for share");
            }

            // The authority string must match a FileProvider configured for the app, and the file
            // must lie in its shared paths, or getUriForFile throws.
            File shareFile = new File(workPath);
            // 通过FileProvider获取文件的Uri
            Uri imageUri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), shareFile);
            Intent shareIntent = new android.content.Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // NEW_TASK lets the intent start from a non-Activity context, such as an application
            // context.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 设置分享的文件流到Intent
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.setType("image/*");    // 设置分享内容的类型
            context.startActivity(shareIntent);
            if (shareCallback != null) {
                // Success here means only that the intent was started, not that the other app
                // finished sharing.
                shareCallback.onShareSucceeded();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (shareCallback != null) {
                shareCallback.onShareFailed();
            }
        }
        return false;
    }

    public interface ShareCallback {

        void onShareFailed();

        void onShareSucceeded();

        void onShareStart();
    }
}
