// Stand-in for the Facebook Audience Network SDK, which is not rebuilt here: it serves no ad and sends nothing.
package com.facebook.ads;

public interface Ad {
}
