// Stand-in for the Google Mobile Ads SDK, which is not rebuilt here: it serves no ad and sends nothing.
package com.google.android.gms.ads;

/** Callbacks for a loaded ad and a closed one; the stand-in never calls them. */
public class AdListener {

    /**
     * The SDK's class has further callbacks, such as onAdFailedToLoad.
     */
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
