// Stand-in for ArcGIS Runtime for Android's OnLongPressListener: told of a long press on the map
// view, in screen pixels.
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnLongPressListener extends Serializable {
	void onLongPress(float x, float y);
}
