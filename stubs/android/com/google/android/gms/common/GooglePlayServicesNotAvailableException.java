// Stand-in for Google Play services: com.google.android.gms.common.GooglePlayServicesNotAvailableException (that library is not served by any registry).
package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException. The stand-in
 * services are always available, so it is never thrown.
 */
public final class GooglePlayServicesNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;
}
