// Stand-in for Google Play services: com.google.android.gms.maps.MapView (that library is not served by any registry).
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for Google Play services' MapView: an empty FrameLayout holding a GoogleMap that draws
 * no tiles, so the forwarded lifecycle calls have nothing to do.
 */
public class MapView extends FrameLayout {

	private final GoogleMap map = new GoogleMap(this);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void onCreate(Bundle savedInstanceState) {
	}

	public final void onResume() {
	}

	public final GoogleMap getMap() {
		return map;
	}
}
