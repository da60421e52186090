// Stand-in for the Facebook Audience Network SDK, which is not rebuilt here: it serves no ad and sends nothing.
package com.facebook.ads;

/** a displayed, b dismissed, c loaded, d clicked, e impression logged. */
public interface InterstitialAdListener {

    void a(Ad ad);

    void b(Ad ad);

    void onError(Ad ad, AdError adError);

    void c(Ad ad);

    void d(Ad ad);

    void e(Ad ad);
}
