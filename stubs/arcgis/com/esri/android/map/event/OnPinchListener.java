// Stand-in for ArcGIS Runtime for Android's OnPinchListener: told around each step of a two-finger
// gesture on the map view, with both pointers in screen pixels and the zoom factor.
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnPinchListener extends Serializable {
	void prePointersDown(float x1, float y1, float x2, float y2, double factor);

	void postPointersDown(float x1, float y1, float x2, float y2, double factor);

	void prePointersMove(float x1, float y1, float x2, float y2, double factor);

	void postPointersMove(float x1, float y1, float x2, float y2, double factor);

	void prePointersUp(float x1, float y1, float x2, float y2, double factor);

	void postPointersUp(float x1, float y1, float x2, float y2, double factor);
}
