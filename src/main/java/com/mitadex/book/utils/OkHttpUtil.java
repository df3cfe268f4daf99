/*
 * Supplies one shared OkHttp client and a blocking helper that fetches a URL and returns the
 * response only when the server answers 200. getClient builds the client on first use through
 * buildClient. That client trusts the platform's default certificate store, checks hostnames with
 * the platform's default verifier and caps running asynchronous calls at 20. Both the normal build
 * and the fallback build pass through applyServerSetting, so a system property can send every
 * request to another server.
 */
package com.mitadex.book.utils;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtil {

    /**
     * Shared by every caller; getClient fills it once and returns the same instance afterwards.
     */
    public static volatile OkHttpClient client;

    /**
     * 请求，失败时，抛出IOException
     */
    public static Response requestOrThrow(String url) throws IOException{

        new StringBuilder("")
                .append("request::")
                .append(Thread.currentThread().getName())
                .append(", url=")
                .append(url);

        // An unparseable url makes the builder throw IllegalArgumentException, not IOException.
        Request request = new Request.Builder().url(url).build();
        // Blocks the calling thread until the response headers arrive; connection failures come
        // out of this call as IOException.
        Response response = getClient().newCall(request).execute();
        // Only exactly 200 passes: a 204 counts as successful to isSuccessful but is still closed
        // and thrown below. The caller owns the returned response and must close it.
        if (response != null && response.isSuccessful() && response.code() == 200) {
            return response;
        }

        int code = 444;
        if (response != null) {
            code = response.code();
            response.close();
        }

        // Callers get every non-200 outcome as an IOException and never see the Response, which is
        // closed above.
        throw new IOException("OkHttp Request failed. code=" + code);
    }


    /**
     * 添加一些初始化设置，提高并发
     */
    public static OkHttpClient getClient() {

        // Double-checked lazy init; the field is volatile, so no thread sees a client part way
        // through being built.
        if (client == null) {
            // The second null check inside the lock stops two threads that both saw null from
            // building two clients.
            synchronized (OkHttpUtil.class) {
                if (client == null) {
                    client = buildClient();
                }
            }
        }

        return client;

    }

    public static OkHttpClient buildClient() {

        try {
            // 使用系统默认的证书校验
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            SSLContext sslContext = null;
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());

            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // 调整并发数
            Dispatcher dispatcher = new Dispatcher();
            // The dispatcher limit applies to calls run through enqueue; requestOrThrow uses
            // execute, which the dispatcher does not hold back.
            dispatcher.setMaxRequests(20);
            builder.dispatcher(dispatcher);
            applyServerSetting(builder);

            // Relies on the first trust manager being an X509TrustManager, which the default
            // factory provides; any other type throws ClassCastException and ends in the plain
            // client below.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager)trustManagers[0]);
            builder.hostnameVerifier((hostname, session) -> verifyHostname(hostname, session));

            return builder.build();

        } catch (Exception e) {
            // Any failure in the TLS setup is only printed, and control falls through to a client
            // with OkHttp's defaults plus the same server setting.
            e.printStackTrace();
        }

        //异常时，我返回普普通通的client
        return applyServerSetting(new OkHttpClient.Builder()).build();
    }

    /**
     * The system property that points every request at another server (scheme, host and port,
     * such as http://127.0.0.1:8080); without it the code's own URLs stand.
     */
    public static final String SERVER_PROPERTY = "coloring.server";

    /**
     * Reads the property each time a client is built, so it must be set before the first getClient
     * call. If the property names an http host and port, a request for /books?page=2 on any host
     * goes to that host and port over http, with path and query kept. A missing or unparseable
     * value adds no interceptor.
     */
    public static OkHttpClient.Builder applyServerSetting(OkHttpClient.Builder builder) {
        String server = System.getProperty(SERVER_PROPERTY);
        HttpUrl target = server == null ? null : HttpUrl.parse(server);
        if (target != null) {
            builder.addInterceptor(chain -> {
                Request request = chain.request();
                HttpUrl url = request.url().newBuilder()
                        .scheme(target.scheme()).host(target.host()).port(target.port()).build();
                return chain.proceed(request.newBuilder().url(url).build());
            });
        }
        return builder;
    }

    public static boolean verifyHostname(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }


}
