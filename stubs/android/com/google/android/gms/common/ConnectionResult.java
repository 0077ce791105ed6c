/*
 * Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services, which no
 * registry serves here: only the result code the app reads.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    /** Google Play services is available. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
