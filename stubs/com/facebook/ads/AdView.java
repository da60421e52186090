// Stand-in for the Facebook Audience Network SDK, which is not rebuilt here: it serves no ad and sends nothing.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/**
 * A plain empty View, so that the banner slot can hold it: no banner ever loads into it, so it
 * stays gone and takes no room.
 */
public class AdView extends View implements Ad {

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        // The placement id and size are ignored, and the view starts gone, which the SDK's banner
        // view does not do.
        setVisibility(GONE);
    }

    /** Requests an ad; nothing loads. */
    public void loadAd() {
    }
}
