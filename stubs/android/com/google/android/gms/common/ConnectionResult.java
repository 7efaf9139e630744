// Stand-in for Google Play services: com.google.android.gms.common.ConnectionResult (that library is not served by any registry).
package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult: the outcome of a failed connection. The
 * stand-in clients always connect, so none is ever made.
 */
public final class ConnectionResult {
}
