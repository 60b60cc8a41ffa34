// Stand-in for ArcGIS Runtime for Android's com.esri.core.geometry.GeometryEngine: projection
// between spatial references; this app's map and the device's positions are both WGS 84 (4326),
// the only case the stand-in projects.
package com.esri.core.geometry;

public class GeometryEngine {
	public static Geometry project(Geometry geometry, SpatialReference from, SpatialReference to) {
		if (from.getID() != to.getID()) {
			throw new UnsupportedOperationException("project " + from.getID() + " -> " + to.getID());
		}
		return geometry;
	}
}
