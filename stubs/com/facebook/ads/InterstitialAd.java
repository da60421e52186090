// Stand-in for the Facebook Audience Network SDK, which is not rebuilt here: it serves no ad and sends nothing.
package com.facebook.ads;

import android.content.Context;

/** Nothing loads, so the listener is never called. */
public class InterstitialAd implements Ad {

    public InterstitialAd(Context context, String placementId) {
    }

    /**
     * The listener is dropped, unlike the SDK, which keeps and calls it.
     */
    public void setAdListener(InterstitialAdListener listener) {
    }

    /** Requests an ad. */
    public void loadAd() {
    }

    /** Shows the loaded ad; there is none. */
    public void show() {
    }
}
