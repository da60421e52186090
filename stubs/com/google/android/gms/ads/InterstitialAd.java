// Stand-in for the Google Mobile Ads SDK, which is not rebuilt here: it serves no ad and sends nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    /** Whether an ad is loaded: nothing loads here. */
    public boolean isLoaded() {
        // Always false, so callers that check it before show() never show anything.
        return false;
    }

    /** Shows the loaded ad; there is none. */
    public void show() {
    }
}
