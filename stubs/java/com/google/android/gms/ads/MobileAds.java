// Stand-in for Google Mobile Ads (not served by any registry here): starting the SDK has nothing to do.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
