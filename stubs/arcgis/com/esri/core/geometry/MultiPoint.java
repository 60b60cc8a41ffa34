// Stand-in for ArcGIS Runtime for Android's com.esri.core.geometry.MultiPoint: a set of points and
// the box around them.
package com.esri.core.geometry;

import java.util.ArrayList;

public class MultiPoint extends Geometry {
	private final ArrayList<Point> mPoints = new ArrayList<Point>();

	public void add(Point point) {
		mPoints.add(point);
	}

	public void queryEnvelope(Envelope env) {
		double xmin = Double.NaN, ymin = Double.NaN, xmax = Double.NaN, ymax = Double.NaN;
		for (Point p : mPoints) {
			xmin = Double.isNaN(xmin) ? p.getX() : Math.min(xmin, p.getX());
			ymin = Double.isNaN(ymin) ? p.getY() : Math.min(ymin, p.getY());
			xmax = Double.isNaN(xmax) ? p.getX() : Math.max(xmax, p.getX());
			ymax = Double.isNaN(ymax) ? p.getY() : Math.max(ymax, p.getY());
		}
		env.setCoords(xmin, ymin, xmax, ymax);
	}
}
