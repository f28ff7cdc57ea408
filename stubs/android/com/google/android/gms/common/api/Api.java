// Stand-in for Play services' Api handle (only identifies an API added to a GoogleApiClient).
package com.google.android.gms.common.api;

public final class Api<O> {
}
