// Stand-in for Google Play Billing (not served by any registry here): a purchase of one product.
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {
    public static class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final ArrayList<String> skus = new ArrayList<>();
    private final int state;

    Purchase(String sku, int state) {
        skus.add(sku);
        this.state = state;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    public int getPurchaseState() {
        return state;
    }
}
