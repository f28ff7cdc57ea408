// Stand-in for the Facebook SDK's AccessToken: holds the account fields of the login answer.
package com.facebook;

import android.os.Bundle;

/**
 * Carries only the login answer's extras; unlike the SDK's token, it has no token string and no
 * getters.
 */
public final class AccessToken {

    final Bundle account;

    AccessToken(Bundle account) {
        this.account = account;
    }
}
