/*
 * Models a JSON response of remote pages (an error code, a message, a total count and a list of
 * RemotePageItem) and moves it between text, Gson objects and a cache file. parse turns a string
 * into an instance, and loadFromCache reads the same shape from a file. updateCache writes raw
 * JSON text that a later loadFromCache can read back.
 */
package com.mitadex.book.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;

import app.common.CrashLogger;

public class RemoteData {
    private static final String TAG = "RemoteData";

    public int error;
    public String message;
    public int recordsTotal;
    public ArrayList<RemotePageItem> data;

    /**
     * Returns null for null input or when Gson throws. Failures are logged as warnings rather than
     * thrown, so callers must null-check the result.
     */
    public static RemoteData parse(String data) {
        RemoteData tagPicList = null;
        if (data != null) {
            try {
                Type type = new TypeToken<RemoteData>() {
                }.getType();
                Gson gson = new Gson();
                tagPicList = gson.fromJson(data, type);
            } catch (Exception e) {
                CrashLogger.logError(Log.WARN, TAG, "data parse failed.", e);
                e.printStackTrace();
            }
        }
        return tagPicList;
    }

    /**
     * Returns null if the file is missing; a parse or IO error propagates after the reader is
     * closed.
     */
    public static RemoteData loadFromCache(File cacheFile) throws IOException {
        RemoteData data = null;
        if (cacheFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(cacheFile))) {
                Type type = new TypeToken<RemoteData>() {
                }.getType();
                Gson gson = new Gson();
                data = gson.fromJson(reader, type);
            }
        }
        return data;
    }

    /**
     * Overwrites the file with the given text, using the platform default charset because no
     * charset is passed. The writer is closed even when write throws.
     */
    public static void updateCache(String data, File cacheFile) throws IOException {
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(cacheFile.toString()))) {
            writer.write(data);
        }
    }

    @Override
    public String toString() {
        return "TagPicList{" +
                "list=" + data +
                ", message='" + message + '\'' +
                ", error=" + error +
                ", total=" + recordsTotal +
                '}';
    }

}
