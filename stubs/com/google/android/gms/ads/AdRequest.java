// Stand-in for the Google Mobile Ads SDK, which is not rebuilt here: it serves no ad and sends nothing.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        /** Names a test device; the stand-in keeps nothing. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            // Always an empty request, which holds none of the test devices named.
            return new AdRequest();
        }
    }
}
