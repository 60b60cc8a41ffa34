/*
 * Application subclass that keeps a reference to the map view handed to setMap.
 */
package com.mellelin.android.activity;

import android.app.Application;

import com.esri.android.map.MapView;

public class MainApplication extends Application {
	private MapView mMap = null;

	public void setMap(MapView map) {
		mMap = map;
	}
}
