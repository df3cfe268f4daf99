/*
 * Wraps one Play Billing client in an app-wide singleton and republishes its results through
 * LiveData: owned purchases, purchase updates, the premium product's details keyed by SKU, and a
 * premium flag. startConnection builds the client and starts connecting; after a successful setup,
 * onBillingSetupFinished queries owned in-app purchases and the premium product's details. The
 * premium flag starts from the value stored in RatingPrefs and changes only through setPremium,
 * which writes both. destroy ends the connection, so a later startConnection builds a new client.
 */
package data;

import android.app.Activity;
import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.common.RatingPrefs;

/**
 * The premium purchase over Play Billing: the connection, the user's purchases, the product's
 * details, purchase updates and the premium flag (kept in RatingPrefs).
 */
public class BillingManager implements BillingClientStateListener {
    public static final String SKU_PREMIUM = "anc_premium_user";

    public static BillingManager instance;

    private final Context context;
    private BillingClient client;
    private final MutableLiveData<List<Purchase>> purchases = new MutableLiveData<>();
    private final MutableLiveData<List<Purchase>> purchaseUpdateEvent = new MutableLiveData<>();
    private final MutableLiveData<Map<String, SkuDetails>> skuDetails = new MutableLiveData<>();
    private final MutableLiveData<Boolean> premium;

    private BillingManager(Context context) {
        // The application context is kept, so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
        premium = new MutableLiveData<>(RatingPrefs.isPremium(this.context));
    }

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized BillingManager getInstance(Context context) {
        if (instance == null) {
            instance = new BillingManager(context);
        }
        return instance;
    }

    /**
     * Connects once; purchases and product details are queried when the connection is set up.
     */
    public void startConnection() {
        // A ready client is reused; before the first call, after destroy, or while not ready, a
        // new client is built.
        if (client != null && client.isReady()) return;
        client = BillingClient.newBuilder(context)
                .setListener((result, list) -> {
                    // Only successful updates with a list are posted; cancelled or failed
                    // purchases post nothing.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                        purchaseUpdateEvent.postValue(list);
                    }
                })
                .enablePendingPurchases()
                .build();
        client.startConnection(this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
        // Owned purchases go to both LiveData, so observers of purchase updates also handle
        // purchases found at setup.
        client.queryPurchasesAsync(BillingClient.SkuType.INAPP, (r, list) -> {
            purchases.postValue(list);
            purchaseUpdateEvent.postValue(list);
        });
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(SKU_PREMIUM))
                .setType(BillingClient.SkuType.INAPP)
                .build();
        // The details are keyed by SKU, so the map holds at most the SKU_PREMIUM entry requested
        // above.
        client.querySkuDetailsAsync(params, (r, list) -> {
            Map<String, SkuDetails> map = new HashMap<>();
            for (SkuDetails details : list) {
                map.put(details.getSku(), details);
            }
            skuDetails.postValue(map);
        });
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    public MutableLiveData<List<Purchase>> getPurchases() {
        return purchases;
    }

    public MutableLiveData<List<Purchase>> getPurchaseUpdateEvent() {
        return purchaseUpdateEvent;
    }

    public MutableLiveData<Map<String, SkuDetails>> getSkuDetailsMap() {
        return skuDetails;
    }

    public MutableLiveData<Boolean> getPremiumLiveData() {
        return premium;
    }

    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (client != null) {
            client.launchBillingFlow(activity, params);
        }
    }

    public void setPremium(boolean isPremium) {
        RatingPrefs.setPremium(context, isPremium);
        // postValue lets this be called from any thread; observers get the value on the main
        // thread.
        premium.postValue(isPremium);
    }

    public void destroy() {
        if (client != null) {
            client.endConnection();
            client = null;
        }
    }
}
