// Stand-in for the Google Mobile Ads SDK, which is not rebuilt here: it serves no ad and sends nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A plain empty View: no banner ever loads into it. */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    /**
     * Does nothing even with no ad size or unit id set, where the SDK's view throws.
     */
    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }
}
