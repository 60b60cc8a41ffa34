// Stand-in for ArcGIS Runtime for Android's com.esri.core.symbol.PictureMarkerSymbol: a picture
// drawn centred on a point.
package com.esri.core.symbol;

import android.graphics.drawable.Drawable;

public class PictureMarkerSymbol implements Symbol {
	private final Drawable mDrawable;

	public PictureMarkerSymbol(Drawable drawable) {
		mDrawable = drawable;
	}

	public Drawable getDrawable() {
		return mDrawable;
	}
}
