/*
 * Maps the app's storage layout to paths under the private files dir and does the file work on
 * them: making folders and paths, moving, deleting, reading and writing text, saving bitmaps, and
 * copying pictures to shared Pictures storage. The path helpers all go through getDir, which
 * creates every folder it walks, so a path returned by buildPath already has its parent folder.
 * The three extra work-picture getters resolve to the same Documents/previews/<workId>.png as
 * getWorkFilePath. Moving, reading and album export share one private byte-copy loop.
 */
package com.mitadex.book.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's files, under its private files dir: Documents/zips (page zips), Documents/tasks (the
 * filled area ids of each work), Documents/outputs, Documents/previews (each work's picture),
 * Download (downloads in progress) and cache.
 */
public class FileUtils {

    /**
     * The files dir with a trailing slash; per-work folders of the old layout sit right under it.
     */
    public static String getBaseDir(Context context) {
        // The trailing slash lets callers append a name directly without adding a separator.
        return context.getFilesDir().getAbsolutePath() + "/";
    }

    /**
     * The folder made of the given parts under the files dir, created if missing.
     */
    public static File getDir(Context context, String... parts) {
        // Each part nests one level deeper, so ("Documents", "zips") gives
        // filesDir/Documents/zips; with no parts the files dir itself is returned.
        File dir = context.getFilesDir();
        for (String part : parts) {
            dir = new File(dir, part);
        }
        // mkdirs creates every missing level; its result is ignored, so an existing folder or a
        // failed create still returns the same File.
        dir.mkdirs();
        return dir;
    }

    public static File getSubDir(Context context, String name) {
        return getDir(context, name);
    }

    /**
     * The path of the last part inside the folder made of the others, which is created.
     */
    public static String buildPath(Context context, String... parts) {
        // All parts but the last are folders, so ("Documents", "tasks", "p1") creates
        // Documents/tasks and returns its child p1; at least one part is needed, since none gives
        // an array size of -1, which throws.
        String[] dirs = new String[parts.length - 1];
        System.arraycopy(parts, 0, dirs, 0, dirs.length);
        return new File(getDir(context, dirs), parts[parts.length - 1]).getAbsolutePath();
    }

    /**
     * Checking existence still creates the parent folders, because buildPath makes them.
     */
    public static boolean existsInDocuments(Context context, String... parts) {
        return new File(buildPath(context, parts)).exists();
    }

    /**
     * Whether the app's assets hold dir/name.
     */
    public static boolean existsInAssets(AssetManager assets, String dir, String name) {
        try {
            // Only the direct entries of dir are listed, so a name nested deeper is not found; an
            // IOException counts as absent.
            String[] names = assets.list(dir);
            return names != null && java.util.Arrays.asList(names).contains(name);
        } catch (IOException e) {
            return false;
        }
    }

    public static String getZipBasePath(Context context) {
        return getDir(context, "Documents", "zips").getAbsolutePath();
    }

    public static String getTaskDir(Context context) {
        return getDir(context, "Documents", "tasks").getAbsolutePath();
    }

    public static String getTasksPath(Context context, String pageId) {
        // The page's file is named by the bare pageId with no extension.
        return buildPath(context, "Documents", "tasks", pageId);
    }

    public static String getOutputDir(Context context) {
        return getDir(context, "Documents", "outputs").getAbsolutePath();
    }

    public static String getPreviewDir(Context context) {
        return getDir(context, "Documents", "previews").getAbsolutePath();
    }

    /**
     * The picture of a work as last saved.
     */
    public static String getWorkFilePath(Context context, String workId) {
        // For example workId "w7" resolves to filesDir/Documents/previews/w7.png.
        return buildPath(context, "Documents", "previews", workId + ".png");
    }

    /**
     * This and the next two getters return exactly the getWorkFilePath path, so changing that
     * method moves all of them.
     */
    public static String getWorkImagePath(Context context, String workId) {
        return getWorkFilePath(context, workId);
    }

    public static String getWorkThumbnail(Context context, String workId) {
        return getWorkFilePath(context, workId);
    }

    public static String resolvePath(Context context, String workId) {
        return getWorkFilePath(context, workId);
    }

    /**
     * Moves src into destDir under name, replacing a file there; false when src is missing or
     * cannot be moved.
     */
    public static boolean moveFile(String src, String destDir, String name) {
        File from = new File(src);
        // A missing source returns false before anything at the target is touched.
        if (!from.exists()) return false;
        File to = new File(destDir, name);
        to.getParentFile().mkdirs();
        // Whatever is at the target, file or folder, is removed first, so both the rename and the
        // copy start with nothing in the way.
        delete(to.getAbsolutePath());
        // Renaming is tried first; when it fails, the bytes are copied and the source is then
        // deleted.
        if (from.renameTo(to)) return true;
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copy(in, out);
        } catch (IOException e) {
            // On a copy failure the source is kept and false is returned.
            return false;
        }
        // After a successful copy, the result is whether the source could be deleted.
        return delete(src);
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean delete(String path) {
        File file = new File(path);
        // listFiles gives null for a plain file or a missing path, which ends the recursion there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child.getAbsolutePath());
            }
        }
        // A path that no longer exists also counts as deleted, so deleting a missing path returns
        // true.
        return file.delete() || !file.exists();
    }

    public static boolean deleteDir(String path) {
        return delete(path);
    }

    public static boolean deleteDocumentFile(Context context, String... parts) {
        return delete(buildPath(context, parts));
    }

    public static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is closed even when copying fails, and the bytes are decoded as UTF-8 only
        // after the whole stream is read.
        try {
            copy(in, out);
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String readFile(File file) throws IOException {
        // The stream opened here is closed by readStream.
        return readStream(new FileInputStream(file));
    }

    public static String readText(File file) throws IOException {
        return readFile(file);
    }

    public static void writeFile(File file, String text) throws IOException {
        // The parent folder is created first; an existing file is overwritten.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static boolean saveBitmap(Bitmap bitmap, String path) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect; the result is whether compress
            // succeeded.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Copies the picture at srcPath into the Pictures/album folder of the shared storage; false
     * when there is no such picture or it cannot be written.
     */
    public static boolean saveImageToAlbum(Context context, String srcPath, String fileName, String album) {
        File src = new File(srcPath);
        // isFile rules out both folders and missing paths.
        if (!src.isFile()) return false;
        try (InputStream in = new FileInputStream(src)) {
            // From Android Q the copy goes through MediaStore with a relative path; earlier
            // versions write into the public Pictures folder directly and then scan the new file.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                // For example album "Art" places the file under Pictures/Art.
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + album);
                Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // A failed insert gives a null Uri, which returns false before anything is
                // written.
                if (uri == null) return false;
                try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                    copy(in, out);
                }
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), album);
                dir.mkdirs();
                File dest = new File(dir, fileName);
                try (OutputStream out = new FileOutputStream(dest)) {
                    copy(in, out);
                }
                // Scanning makes the new file visible to gallery apps on these older versions.
                MediaScannerConnection.scanFile(context, new String[]{dest.getAbsolutePath()}, null, null);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean saveBitmapToAlbum(Context context, String srcPath, String fileName, String album) {
        return saveImageToAlbum(context, srcPath, fileName, album);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream; a read of 0 bytes writes nothing and loops on.
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }
}
