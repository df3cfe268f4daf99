// Stand-in for Google Play Billing (not served by any registry here).
// There is no store: the connection is set up at once, every product asked for is on sale, and a
// purchase flow ends unpaid (the user cancels). Only a test's own call to buyForTest makes a
// purchase. Results are posted to the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<BillingClient> clients = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * This stub ignores the context; the real builder uses it to bind to the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * For tests only: the user owns sku from now on, and every connected client is told.
     */
    public static synchronized void buyForTest(String sku) {
        Purchase purchase = new Purchase(sku, Purchase.PurchaseState.PURCHASED);
        owned.add(purchase);
        for (BillingClient client : new ArrayList<>(clients)) {
            List<Purchase> bought = new ArrayList<>();
            bought.add(purchase);
            MAIN.post(() -> client.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought));
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        synchronized (BillingClient.class) {
            // Here the client reports ready as soon as the connection starts; the real one is
            // ready only once setup has finished.
            ready = true;
            clients.add(this);
        }
        MAIN.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        synchronized (BillingClient.class) {
            ready = false;
            clients.remove(this);
        }
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = new ArrayList<>(owned);
        }
        MAIN.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku, params.type));
        }
        MAIN.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                if (purchase.getSkus().contains(params.skuDetails.getSku())) {
                    return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
                }
            }
        }
        MAIN.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, while the real build() throws unless this was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            // This stub builds even without a listener, which the real builder refuses.
            return new BillingClient(listener);
        }
    }
}
