// Stand-in for ArcGIS Runtime for Android's com.esri.core.geometry.SpatialReference: a coordinate
// system known by its well-known id.
package com.esri.core.geometry;

public class SpatialReference {
	private final int mID;

	private SpatialReference(int wkid) {
		mID = wkid;
	}

	public static SpatialReference create(int wkid) {
		return new SpatialReference(wkid);
	}

	public int getID() {
		return mID;
	}
}
