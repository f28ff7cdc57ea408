// Stand-in for the Facebook SDK's set-up (no Facebook here): there is nothing to initialize.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
