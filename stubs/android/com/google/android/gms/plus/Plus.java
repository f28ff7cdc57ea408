// Stand-in for Google+ (the service is gone): the API never connects and no person is found.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {

    public static final Api<Void> API = new Api<>();
    public static final People PeopleApi = new People();

    private Plus() {
    }
}
