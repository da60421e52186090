// Stand-in for the Facebook Audience Network SDK, which is not rebuilt here: it serves no ad and sends nothing.
package com.facebook.ads;

/**
 * Carries no width or height, unlike the SDK's sizes.
 */
public class AdSize {

    /** The banner size that the app asks for. */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();
}
