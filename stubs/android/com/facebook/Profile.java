// Stand-in for the Facebook SDK's Profile (no current profile is ever kept here).
package com.facebook;

public final class Profile {

    private Profile() {
    }
}
