// Stand-in for the app's list server, which cannot be had here. It serves, from the data in
// stubs/list-server, the category list, each category's page list, page zips and thumbnails (any
// path ending in <id>.zip or <id>.png), and takes the remote logs (POST /napi/log/...), keeping
// each. It listens on 127.0.0.1; the app's `coloring.server` setting points the app at it. The
// page lists it serves name its own address in place of the CDN host, so that thumbnails, which
// Glide fetches outside the app's OkHttp client, come from it too.
package liststub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListServer {
    public static final File DATA = new File(System.getProperty("liststub.data", "stubs/list-server"));

    private final HttpServer server;
    /**
     * Every request: "METHOD path" then the body for POSTs.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public ListServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public ListServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + uri + (body.isEmpty() ? "" : " " + body));
        File file = null;
        if (path.startsWith("/napi/log/")) {
            reply(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.equals("/napi/number/v7/list/art/column")) {
            file = new File(DATA, "categories.json");
        } else if (path.equals("/napi/number/v7/list/art/content")) {
            String column = query(uri, "column");
            file = column == null ? null : new File(DATA, "pages/" + new File(column).getName() + ".json");
        } else if (path.endsWith(".zip")) {
            file = new File(DATA, "zips/" + new File(path).getName());
        } else if (path.endsWith(".png")) {
            file = new File(DATA, "thumbs/" + new File(path).getName());
        }
        if (file == null || !file.isFile()) {
            reply(exchange, 404, null);
        } else if (file.getName().endsWith(".json")) {
            String list = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            reply(exchange, 200, list.replaceAll("https://[\\w.-]+\\.example", url()).getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private static String query(URI uri, String name) {
        String query = uri.getQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) return kv[1];
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /**
     * Runs the server on the given port (default 8080) until stopped.
     */
    public static void main(String[] args) throws IOException {
        ListServer server = new ListServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("list server at " + server.url() + "; run the app with -Dcoloring.server=" + server.url());
    }
}
