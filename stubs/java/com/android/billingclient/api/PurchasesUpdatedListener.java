// Stand-in for Google Play Billing (not served by any registry here): told of purchases made or a flow that ended.
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, java.util.List<Purchase> purchases);
}
