// Stand-in for Google Mobile Ads (not served by any registry here): what every full-screen ad here shares.
// An ad is always ready: a load succeeds on the main thread. A show reports shown, one paid
// impression (10000 micros USD), the reward where there is one, then dismissed, each posted to the
// main thread in that order.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class StandInAd {
    public static final long VALUE_MICROS = 10000;
    protected static final Handler MAIN = new Handler(Looper.getMainLooper());

    private FullScreenContentCallback contentCallback;
    private OnPaidEventListener paidListener;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        contentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    protected void play(Runnable reward) {
        MAIN.post(() -> {
            FullScreenContentCallback callback = contentCallback;
            if (callback != null) callback.onAdShowedFullScreenContent();
            OnPaidEventListener paid = paidListener;
            if (paid != null) paid.onPaidEvent(new AdValue("USD", VALUE_MICROS));
            if (reward != null) reward.run();
            // Dismissed at once; real ads wait for the user to close them.
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
