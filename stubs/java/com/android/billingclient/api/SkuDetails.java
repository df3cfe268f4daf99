// Stand-in for Google Play Billing (not served by any registry here): what the store tells of a product.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    /**
     * Always this fixed price; the real class gives the store's formatted price.
     */
    public String getPrice() {
        return "US$2.99";
    }
}
