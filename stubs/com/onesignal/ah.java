// Stand-in for the OneSignal push-notification SDK, which is not rebuilt here: it registers
// nothing and sends nothing.
package com.onesignal;

import android.content.Context;

public class ah {

    /** How a notification shows while the app is in front. */
    public enum l { Notification }

    /** Starts the SDK's set-up for this app. */
    public static Builder b(Context context) {
        return new Builder();
    }

    public static class Builder {

        public Builder a(l displayOption) {
            return this;
        }

        public Builder a(boolean enabled) {
            return this;
        }

        /** Ends the set-up. */
        public void a() {
        }
    }
}
