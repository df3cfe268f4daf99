package testutil;

import com.mitadex.book.utils.OkHttpUtil;

import org.junit.rules.ExternalResource;

import java.io.IOException;

import liststub.ListServer;
import network.ApiClient;

/**
 * Starts the list server stand-in for one test and points the app's server setting at it.
 */
public class LocalServer extends ExternalResource {
    public ListServer server;

    @Override
    protected void before() throws IOException {
        // Port 0 takes any free port.
        server = new ListServer(0).start();
        System.setProperty(OkHttpUtil.SERVER_PROPERTY, server.url());
        // Cleared so the client and the API are built again against the new server address.
        OkHttpUtil.client = null;
        ApiClient.instance = null;
    }

    @Override
    protected void after() {
        System.clearProperty(OkHttpUtil.SERVER_PROPERTY);
        OkHttpUtil.client = null;
        ApiClient.instance = null;
        server.stop();
    }

    /**
     * The next request the server got, waiting up to the given milliseconds; null when none came.
     */
    public String next(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (server.requests.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Each request is taken off the list, so it is returned only once.
        return server.requests.isEmpty() ? null : server.requests.remove(0);
    }
}
