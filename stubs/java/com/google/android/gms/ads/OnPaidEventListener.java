// Stand-in for Google Mobile Ads (not served by any registry here): told the revenue of an impression.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
