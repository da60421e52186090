// Stand-in for the Google Mobile Ads SDK, which is not rebuilt here: it serves no ad and sends nothing.
package com.google.android.gms.ads;

/** Callbacks for a loaded ad (a) and a closed one (b); the stand-in never calls them. */
public class AdListener {

    public void a() {
    }

    public void b() {
    }
}
