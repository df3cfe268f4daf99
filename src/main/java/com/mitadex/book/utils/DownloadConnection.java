package com.mitadex.book.utils;

import com.liulishuo.okdownload.core.connection.DownloadOkHttp3Connection;

/**
 * The download engine's connections, made over OkHttpUtil's client so downloads take its settings
 * (the server setting among them).
 */
public class DownloadConnection {

    public static class Factory extends DownloadOkHttp3Connection.Factory {
        public Factory() {
            // Builds from a copy of the shared client's settings, so changes to this builder leave
            // OkHttpUtil's client as it is.
            setBuilder(OkHttpUtil.getClient().newBuilder());
        }
    }
}
