// Stand-in for ArcGIS Runtime for Android's com.esri.core.geometry.Point: an x/y position in map
// units (or screen pixels, where the map view converts).
package com.esri.core.geometry;

public class Point extends Geometry {
	private final double mX;
	private final double mY;

	public Point(double x, double y) {
		mX = x;
		mY = y;
	}

	public double getX() {
		return mX;
	}

	public double getY() {
		return mY;
	}
}
