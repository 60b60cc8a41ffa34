/*
 * Draws a scale bar at the lower left of a map view. It measures the map span of 100 screen pixels
 * along Y and converts degrees to meters. It picks the largest preset length below that distance,
 * then draws its label and a bar of that length in pixels. The constructor takes the MapView from
 * the hosting SCMobileMapAActivity, so the view only works inside that activity.
 */
package com.mellelin.map.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.mellelin.android.activity.SCMobileMapAActivity;

public class scale extends View{
	MapView mMapView;
	

	/**
	 * Candidate lengths in meters, largest first; each label in mListUnit has the same index as
	 * its length.
	 */
	int[] mListLength = {5000000,1000000,500000,100000,50000,10000,5000,1000,500,100,50,10,5};
	String[] mListUnit = {"500\u4e07\u7c73", "100\u4e07\u7c73", "50\u4e07\u7c73", "10\u4e07\u7c73", "5\u4e07\u7c73",
			"1\u4e07\u7c73", "5\u5343\u7c73", "1\u5343\u7c73", "500\u7c73", "100\u7c73", "50\u7c73", "10\u7c73",
			"5\u7c73"};

	// Meters per degree of latitude
	final double mMetersPerDegree = 111000;
	
	public scale(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMapView = ((SCMobileMapAActivity) context).getMap();
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		int h = canvas.getHeight();

		Paint paint = new Paint();
		double mapScale = mMapView.getScale();
		// Skips drawing until the map has loaded and reports a usable scale.
		if (!mMapView.isLoaded() || Double.isNaN(mapScale))
			return;

		// Scales meters per degree by the cosine of the center's Y value, treated as latitude in
		// degrees. At Y = 60 this gives 111000 × 0.5 = 55500.
		double metersPerDegreeOfLongitude = mMetersPerDegree * Math.cos(Math.abs(mMapView.getCenter().getY()) * Math.PI
				/ 180.0);

		double dis = getMapDis(100) * metersPerDegreeOfLongitude;
		String unit="";
		int barWidth=0;
		// Example: if 100 px span 0.02 degrees, dis = 1110 m. The first length below that is 1000,
		// so the bar covers 1000 / 55500 ≈ 0.018 degrees, about 90 px. If dis is 5 or less,
		// nothing matches: the label is empty and the bar width is 0.
		for(int i=0;i<mListLength.length;i++){
			if(dis >mListLength[i] ){
				unit = mListUnit[i];
				barWidth = (int) getScreenDis(mListLength[i]/metersPerDegreeOfLongitude);
				break;
			}
		}

		canvas.drawText(unit, 10,h - 112, paint);
		paint.setStrokeWidth(2);
		paint.setStrokeCap(Paint.Cap.BUTT);
		// The bar's baseline is 100 px above the bottom, with 10 px end ticks rising toward the
		// label at 112 px.
		canvas.drawLine(10, h-100, 10 + barWidth, h-100, paint);

		canvas.drawLine(10, h-100, 10, h-110, paint);
		canvas.drawLine(10 + barWidth, h-100, 10 + barWidth, h-110, paint);

		super.onDraw(canvas);
	}
	
	/**
	 * Converts two screen points pxLen apart vertically to map coordinates and returns their
	 * absolute Y difference.
	 */
	private double getMapDis(int pxLen) {
		Point p1 = new Point(0, 0);
		Point p2 = new Point(0, pxLen);
		Point pm1 = mMapView.toMapPoint(p1);
		Point pm2 = mMapView.toMapPoint(p2);
		return Math.abs(pm1.getY() - pm2.getY());
	}
	
	/**
	 * Does the reverse of getMapDis: it returns the pixel distance of a vertical map span mapLen
	 * measured from the map origin.
	 */
	private double getScreenDis(double mapLen) {
		Point pm1 = new Point(0, 0);
		Point pm2 = new Point(0, mapLen);
		Point p1 = mMapView.toScreenPoint(pm1);
		Point p2 = mMapView.toScreenPoint(pm2);
		return Math.abs(p1.getY() - p2.getY());
	}

}
