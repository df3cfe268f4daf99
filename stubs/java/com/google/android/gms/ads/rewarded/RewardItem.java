// Stand-in for Google Mobile Ads (not served by any registry here): the reward a rewarded ad grants.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
    /**
     * Fixed here; the real item holds the ad unit's configured reward.
     */
    public int getAmount() {
        return 1;
    }

    public String getType() {
        return "reward";
    }
}
