/*
 * getInstance builds one Retrofit-backed ApiService, lazily. Gson turns request bodies into JSON,
 * and the RxJava2 adapter makes each Observable run its request on the io scheduler when
 * subscribed.
 */
package network;

import com.mitadex.book.model.BaseRemoteLog;
import com.mitadex.book.model.PageHelper;
import com.mitadex.book.utils.OkHttpUtil;

import java.util.HashMap;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The remote log service, over OkHttpUtil's client (so the server setting reaches it too); calls
 * run on the io scheduler.
 */
public class ApiClient {
    /**
     * The field is public and not final. getInstance builds a client only while it is null, so
     * nulling it makes the next call build a new service with the BASE_URL_HTTPS value current at
     * that time.
     */
    public static ApiClient instance;
    private final ApiService service;

    private ApiClient() {
        // Retrofit requires the base URL to end with a slash; the relative paths below resolve
        // under it.
        service = new Retrofit.Builder()
                .baseUrl(PageHelper.BASE_URL_HTTPS + "/")
                .client(OkHttpUtil.getClient())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build()
                .create(ApiService.class);
    }

    /**
     * The method is synchronized, so concurrent first calls create only one client.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public ApiService getService() {
        return service;
    }

    public interface ApiService {
        @POST("napi/log/upload")
        Observable<BaseRemoteLog> uploadLog(@Body BaseRemoteLog log);

        /**
         * The raw map is written by Gson as a JSON object, which is what AdStatsTrackerTest reads
         * back from POST /napi/log/params.
         */
        @POST("napi/log/params")
        Observable<BaseRemoteLog> uploadParams(@Body HashMap params);
    }
}
