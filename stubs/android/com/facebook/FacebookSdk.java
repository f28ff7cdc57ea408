// Stand-in for the Facebook SDK's set-up (no Facebook here): it keeps the context that GraphRequest checks the network with.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    static Context context;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        FacebookSdk.context = context.getApplicationContext();
    }
}
