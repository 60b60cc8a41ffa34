// Stand-in for ArcGIS Runtime for Android's com.esri.android.map.Callout: shows a content view on
// the map view, anchored above a map point, framed in the background colour of its style xml.
package com.esri.android.map;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.view.View;

import com.esri.core.geometry.Point;

import org.xmlpull.v1.XmlPullParser;

public class Callout {
	private final MapView mMapView;
	private View mContent;
	private Point mLocation;
	private int mBackgroundColor = Color.WHITE;
	int mMaxWidth = Integer.MAX_VALUE;
	int mMaxHeight = Integer.MAX_VALUE;
	int mOffsetX = 0;
	int mOffsetY = 0;

	Callout(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * Reads the backgroundColor attribute of the style's root element.
	 */
	public void setStyle(int styleXml) {
		try {
			XmlResourceParser parser = mMapView.getResources().getXml(styleXml);
			int type;
			while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
			}
			String color = parser.getAttributeValue(null, "backgroundColor");
			if (color != null) {
				mBackgroundColor = Color.parseColor(color);
			}
			parser.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setMaxWidth(int width) {
		mMaxWidth = width;
	}

	public void setMaxHeight(int height) {
		mMaxHeight = height;
	}

	public void setOffset(int x, int y) {
		mOffsetX = x;
		mOffsetY = y;
	}

	public void animatedShow(Point location, View content) {
		hide();
		mLocation = location;
		mContent = content;
		content.setBackgroundColor(mBackgroundColor);
		mMapView.addView(content);
	}

	public void hide() {
		if (mContent != null && mContent.getParent() == mMapView) {
			mMapView.removeView(mContent);
		}
	}

	public boolean isShowing() {
		return mContent != null && mContent.getParent() == mMapView;
	}

	View getContent() {
		return isShowing() ? mContent : null;
	}

	Point getLocation() {
		return mLocation;
	}
}
