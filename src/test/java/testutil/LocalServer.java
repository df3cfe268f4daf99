package testutil;

import com.mitadex.book.utils.OkHttpUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import network.ApiClient;

/**
 * A server on 127.0.0.1 that the app's server setting points at for one test: it answers "{}"
 * (404 for /missing) and keeps each request as "path body".
 */
public class LocalServer extends ExternalResource {
    private HttpServer server;
    private final BlockingQueue<String> received = new ArrayBlockingQueue<>(100);

    @Override
    protected void before() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            received.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "{}".getBytes();
            if (path.equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
            }
            exchange.close();
        });
        server.start();
        System.setProperty(OkHttpUtil.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        OkHttpUtil.client = null;
        ApiClient.instance = null;
    }

    @Override
    protected void after() {
        System.clearProperty(OkHttpUtil.SERVER_PROPERTY);
        OkHttpUtil.client = null;
        ApiClient.instance = null;
        server.stop(0);
    }

    /**
     * The next request, waiting up to the given milliseconds; null when none came.
     */
    public String next(long millis) throws InterruptedException {
        return received.poll(millis, TimeUnit.MILLISECONDS);
    }
}
