package com.mitadex.book.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.mitadex.book.model.BaseRemoteLog;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.common.ImageRequestManager;
import app.common.PathUtil;

@RunWith(RobolectricTestRunner.class)
public class NetworkAndFilesTest {
    private HttpServer server;
    private final BlockingQueue<String> received = new ArrayBlockingQueue<>(10);
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(exchange.getRequestURI().getPath() + " " + body);
            byte[] reply = exchange.getRequestURI().getPath().equals("/missing") ? new byte[0] : "{}".getBytes();
            exchange.sendResponseHeaders(reply.length == 0 ? 404 : 200, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.setProperty(OkHttpUtil.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        OkHttpUtil.client = null;
    }

    @After
    public void stopServer() {
        System.clearProperty(OkHttpUtil.SERVER_PROPERTY);
        OkHttpUtil.client = null;
        server.stop(0);
    }

    @Test
    public void requestsGoToTheSetServerAndOnlyA200Succeeds() throws Exception {
        assertEquals("{}", OkHttpUtil.requestOrThrow("https://service.example/ok").body().string());
        assertEquals("/ok ", received.poll());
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
        RemoteLogger.sendLog(new BaseRemoteLog("click", "page", "library", 1));
        RemoteLogger.setUid("u1");
        RemoteLogger.sendLog(new BaseRemoteLog("click", "page", "library", 2));

        String log = received.poll(10, TimeUnit.SECONDS);
        assertTrue(log, log.startsWith("/napi/log/upload "));
        assertTrue(log, log.contains("\"uid\":\"u1\"") && log.contains("\"position\":2"));
        assertEquals(null, received.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void workFilesMoveAndDelete() throws Exception {
        String preview = FileUtils.getWorkFilePath(context, "p1");
        assertEquals(new File(context.getFilesDir(), "Documents/previews/p1.png").getPath(), preview);
        assertEquals(context.getFilesDir() + "/p1/task", PathUtil.getTaskPath(context, "p1"));

        File oldTask = new File(context.getFilesDir(), "p1/task");
        FileUtils.writeFile(oldTask, "[\"a1\"]");
        assertTrue(FileUtils.moveFile(oldTask.getPath(), FileUtils.getTaskDir(context), "p1"));
        assertFalse(oldTask.exists());
        assertEquals("[\"a1\"]", FileUtils.readFile(new File(FileUtils.getTasksPath(context, "p1"))));
        assertFalse(FileUtils.moveFile(oldTask.getPath(), FileUtils.getTaskDir(context), "p1"));

        FileUtils.deleteDocumentFile(context, "Documents", "tasks", "p1");
        assertFalse(new File(FileUtils.getTasksPath(context, "p1")).exists());
        assertTrue(FileUtils.delete(new File(context.getFilesDir(), "p1").getPath()));
        assertFalse(new File(context.getFilesDir(), "p1").exists());
    }

    @Test
    public void glideHandsOutTheAppsRequestManager() {
        assertTrue(Glide.with(context) instanceof ImageRequestManager);
        assertTrue(Glide.with(context).load("file:///x.png") instanceof ImageRequestBuilder);
    }
}
