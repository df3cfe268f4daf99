/*
 * Exercises OkHttpUtil and RemoteLogger against the local test server, the FileUtils and PathUtil
 * paths and file moves inside the app's files directory, and the Glide request types the app hands
 * out.
 */
package com.mitadex.book.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.mitadex.book.model.BaseRemoteLog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import app.common.ImageRequestManager;
import app.common.PathUtil;
import testutil.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkAndFilesTest {
    @Rule
    public LocalServer server = new LocalServer();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void requestsGoToTheSetServerAndOnlyA200Succeeds() throws Exception {
        // The URL's host is reached through the local server, which records the request line read
        // back below.
        assertTrue(OkHttpUtil.requestOrThrow("https://service.example/napi/number/v7/list/art/column").body().string()
                .contains("\"id\": \"latest\""));
        assertEquals("GET /napi/number/v7/list/art/column", server.next(0));
        try {
            OkHttpUtil.requestOrThrow("https://service.example/missing");
            fail();
        } catch (IOException e) {
            assertEquals("OkHttp Request failed. code=404", e.getMessage());
        }
    }

    @Test
    public void remoteLogsAreSentOnlyWithAUid() throws Exception {
        RemoteLogger.setUid(null);
        // No uid is set, so this log is not sent.
        RemoteLogger.sendLog(new BaseRemoteLog("click", "page", "library", 1));
        RemoteLogger.setUid("u1");
        RemoteLogger.sendLog(new BaseRemoteLog("click", "page", "library", 2));

        String log = server.next(10_000);
        assertTrue(log, log.startsWith("POST /napi/log/upload "));
        assertTrue(log, log.contains("\"uid\":\"u1\"") && log.contains("\"position\":2"));
        // Nothing else arrives, so the first log, sent without a uid, was never posted.
        assertEquals(null, server.next(200));
    }

    @Test
    public void workFilesMoveAndDelete() throws Exception {
        String preview = FileUtils.getWorkFilePath(context, "p1");
        // The preview path lies under Documents/previews in the files directory.
        assertEquals(new File(context.getFilesDir(), "Documents/previews/p1.png").getPath(), preview);
        assertEquals(context.getFilesDir() + "/p1/task", PathUtil.getTaskPath(context, "p1"));

        File oldTask = new File(context.getFilesDir(), "p1/task");
        FileUtils.writeFile(oldTask, "[\"a1\"]");
        // The task file from the old layout moves into the task directory under the page id, and
        // its source is removed.
        assertTrue(FileUtils.moveFile(oldTask.getPath(), FileUtils.getTaskDir(context), "p1"));
        assertFalse(oldTask.exists());
        assertEquals("[\"a1\"]", FileUtils.readFile(new File(FileUtils.getTasksPath(context, "p1"))));
        // A second move fails because the source no longer exists.
        assertFalse(FileUtils.moveFile(oldTask.getPath(), FileUtils.getTaskDir(context), "p1"));

        FileUtils.deleteDocumentFile(context, "Documents", "tasks", "p1");
        assertFalse(new File(FileUtils.getTasksPath(context, "p1")).exists());
        // The emptied p1 directory is deleted, and delete reports success.
        assertTrue(FileUtils.delete(new File(context.getFilesDir(), "p1").getPath()));
        assertFalse(new File(context.getFilesDir(), "p1").exists());
    }

    @Test
    public void glideHandsOutTheAppsRequestManager() {
        // Glide.with gives an ImageRequestManager, and its load gives an ImageRequestBuilder, so
        // app code receives these types.
        assertTrue(Glide.with(context) instanceof ImageRequestManager);
        assertTrue(Glide.with(context).load("file:///x.png") instanceof ImageRequestBuilder);
    }
}
