// Stand-in for ArcGIS Runtime for Android's OnZoomListener: told before and after every zoom of the
// map view, with the pivot in screen pixels and the zoom factor.
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnZoomListener extends Serializable {
	void preAction(float pivotX, float pivotY, double factor);

	void postAction(float pivotX, float pivotY, double factor);
}
