// Stand-in for Google Play Billing (not served by any registry here): told the purchases the user owns.
package com.android.billingclient.api;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult result, java.util.List<Purchase> purchases);
}
