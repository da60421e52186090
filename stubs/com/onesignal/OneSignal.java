// Stand-in for the OneSignal push-notification SDK, which is not rebuilt here: it registers
// nothing and sends nothing.
package com.onesignal;

import android.content.Context;

public class OneSignal {

    /** How a notification shows while the app is in front. */
    public enum OSInFocusDisplayOption { Notification }

    /** Starts the SDK's set-up for this app. */
    public static Builder startInit(Context context) {
        // The context is ignored and init() registers nothing, whereas the SDK sets up push
        // delivery for the device.
        return new Builder();
    }

    public static class Builder {

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean enabled) {
            return this;
        }

        /** Ends the set-up. */
        public void init() {
        }
    }
}
