/*
 * Builds file paths under the FileUtils base directory: a folder per work id holding share.png,
 * task and work, plus getPathFor for a file directly in the base directory.
 */
package app.common;

import android.content.Context;

import com.mitadex.book.utils.FileUtils;

public class PathUtil {
    public static String getDirPath(Context context, String workId) {
        // Joins with no separator, while getPathFor inserts a slash between base directory and
        // name.
        return FileUtils.getBaseDir(context) + workId;
    }
    public static String getSharePath(Context context, String workId) {
        return getDirPath(context, workId) + "/share.png";
    }

    public static String getTaskPath(Context context, String workId) {
        return getDirPath(context, workId) + "/task";
    }

    public static String getPathFor(Context context, String filename) {
        return String.format("%s/%s", FileUtils.getBaseDir(context), filename);
    }

    public static String getWorkPath(Context context, String workId) {
        return getDirPath(context, workId) + "/work";
    }
}
