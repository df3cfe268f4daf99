// Stand-in for Facebook Audience Network (not served by any registry here): starting it has
// nothing to do.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static void initialize(Context context) {
    }
}
