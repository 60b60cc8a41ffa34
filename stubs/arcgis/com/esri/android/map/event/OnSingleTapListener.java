// Stand-in for ArcGIS Runtime for Android's OnSingleTapListener: told of a single tap on the map
// view, in screen pixels.
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnSingleTapListener extends Serializable {
	void onSingleTap(float x, float y);
}
