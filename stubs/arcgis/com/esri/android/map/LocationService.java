// Stand-in for ArcGIS Runtime for Android's com.esri.android.map.LocationService: takes the
// device's position from Android's LocationManager (GPS, and network when allowed) and gives it as
// a point of the map.
package com.esri.android.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

public class LocationService {
	private final MapView mMapView;
	private LocationListener mListener;
	private Location mLocation;
	private boolean mAutoPan = true;
	private boolean mAllowNetworkLocation = false;

	private final LocationListener mUpdates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mLocation = location;
			if (mAutoPan) {
				mMapView.centerAt(getPoint(), true);
			}
			if (mListener != null) {
				mListener.onLocationChanged(location);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (mListener != null) {
				mListener.onProviderDisabled(provider);
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (mListener != null) {
				mListener.onProviderEnabled(provider);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (mListener != null) {
				mListener.onStatusChanged(provider, status, extras);
			}
		}
	};

	LocationService(MapView mapView) {
		mMapView = mapView;
	}

	public void setAutoPan(boolean autoPan) {
		mAutoPan = autoPan;
	}

	public void setAllowNetworkLocation(boolean allow) {
		mAllowNetworkLocation = allow;
	}

	/** The stand-in draws no accuracy circle. */
	public void setAccuracyCircleOn(boolean on) {
	}

	public void setLocationListener(LocationListener listener) {
		mListener = listener;
	}

	/**
	 * Asks for updates and takes the newest last known position at once.
	 */
	public void start() {
		LocationManager lm = (LocationManager) mMapView.getContext().getSystemService(
				Context.LOCATION_SERVICE);
		String[] providers = mAllowNetworkLocation ? new String[] { LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER } : new String[] { LocationManager.GPS_PROVIDER };
		Location newest = null;
		for (String provider : providers) {
			try {
				lm.requestLocationUpdates(provider, 1000, 0, mUpdates, Looper.getMainLooper());
				Location last = lm.getLastKnownLocation(provider);
				if (last != null && (newest == null || last.getTime() > newest.getTime())) {
					newest = last;
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		if (newest != null) {
			mUpdates.onLocationChanged(newest);
		}
	}

	/**
	 * The device's position in the map's spatial reference, or null before the first fix.
	 */
	public Point getPoint() {
		if (mLocation == null) {
			return null;
		}
		return (Point) GeometryEngine.project(new Point(mLocation.getLongitude(),
				mLocation.getLatitude()), SpatialReference.create(4326), mMapView
				.getSpatialReference());
	}
}
