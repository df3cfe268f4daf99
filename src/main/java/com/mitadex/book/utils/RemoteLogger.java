/*
 * Uploads log records and parameter maps to a remote service, stamped with a user id that setUid
 * must supply first; until then both send methods drop their input silently. Each upload's result
 * and error are received and ignored.
 */
package com.mitadex.book.utils;

import com.mitadex.book.model.BaseRemoteLog;

import java.util.HashMap;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import network.ApiClient;

public class RemoteLogger {

    public static final String TAG = "f";
    public static String uid;

    public static String getTag() {
        return TAG;
    }

    public static void sendLog(BaseRemoteLog logInfo) {
        // Nothing is sent or changed before setUid has been called with a non-null id.
        if (uid == null) return;

        logInfo.uid = uid;
        ApiClient.getInstance().getService().uploadLog(logInfo).observeOn(Schedulers.io()).subscribe(new Consumer<BaseRemoteLog>() {
            @Override
            public void accept(BaseRemoteLog baseRemoteLog) throws Exception {
                getTag();
            }
        }, new Consumer<Throwable>() {
            // Supplying an error consumer keeps a failed upload from reaching RxJava's global
            // error handler; the failure is otherwise dropped.
            @Override
            public void accept(Throwable throwable) throws Exception {
            }
        });
    }

    public static void sendParams(HashMap params) {
        if (params == null) {
            return;
        }
        if (uid == null) {
            return;
        }
        // Writes four fixed keys into the caller's own map, replacing any entries already under
        // those names, before the map is uploaded.
        params.put("library_name", "android");
        params.put("project_id", 1);
        params.put("prod", "number");
        params.put("uid", uid);
        ApiClient.getInstance().getService().uploadParams(params).observeOn(Schedulers.io()).subscribe(new Consumer<BaseRemoteLog>() {
            @Override
            public void accept(BaseRemoteLog baseRemoteLog) throws Exception {
                getTag();

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
            }
        });
    }

    public static void setUid(String uid) {
        RemoteLogger.uid = uid;
    }
}
