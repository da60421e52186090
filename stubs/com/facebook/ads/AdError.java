// Stand-in for the Facebook Audience Network SDK, which is not rebuilt here: it serves no ad and sends nothing.
package com.facebook.ads;

/** No request is made, so no error ever comes. */
public class AdError {

    /** The error's message. */
    public String getErrorMessage() {
        // Always null, whereas the SDK's error carries its message text.
        return null;
    }
}
