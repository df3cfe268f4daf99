// Stand-in for the AppLovin SDK (not served by any registry here): starting it has nothing to do.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    public static void initializeSdk(Context context) {
    }
}
