// Stand-in for Google Play services: com.google.android.gms.maps.MapsInitializer (that library is not served by any registry).
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

/** Stand-in for Google Play services' MapsInitializer: the stand-in maps need no set-up. */
public final class MapsInitializer {

	private MapsInitializer() {
	}

	public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
	}
}
