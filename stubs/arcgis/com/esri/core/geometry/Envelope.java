// Stand-in for ArcGIS Runtime for Android's com.esri.core.geometry.Envelope: an axis-aligned box;
// the corners given are ordered, so min is never above max.
package com.esri.core.geometry;

public class Envelope extends Geometry {
	private double mXMin = Double.NaN;
	private double mYMin = Double.NaN;
	private double mXMax = Double.NaN;
	private double mYMax = Double.NaN;

	public Envelope() {
	}

	public Envelope(double xmin, double ymin, double xmax, double ymax) {
		setCoords(xmin, ymin, xmax, ymax);
	}

	public void setCoords(double xmin, double ymin, double xmax, double ymax) {
		mXMin = Math.min(xmin, xmax);
		mXMax = Math.max(xmin, xmax);
		mYMin = Math.min(ymin, ymax);
		mYMax = Math.max(ymin, ymax);
	}

	public double getXMin() {
		return mXMin;
	}

	public double getYMin() {
		return mYMin;
	}

	public double getXMax() {
		return mXMax;
	}

	public double getYMax() {
		return mYMax;
	}

	public boolean isIntersecting(Envelope other) {
		return mXMin <= other.mXMax && other.mXMin <= mXMax && mYMin <= other.mYMax
				&& other.mYMin <= mYMax;
	}
}
