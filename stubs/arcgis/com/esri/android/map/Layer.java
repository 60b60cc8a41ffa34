// Stand-in for ArcGIS Runtime for Android's com.esri.android.map.Layer: a layer of the map view with
// its id, visibility, extents and spatial reference; it is initialised once initLayer has run.
package com.esri.android.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

public abstract class Layer {
	private static long sNextHandle = 1;

	protected long nativeHandle = 0;
	private boolean mVisible = true;
	private boolean mInitialized = false;
	private String mName;
	private String mUrl;
	private Envelope mFullExtent;
	private Envelope mInitialExtent;
	private SpatialReference mSpatialReference = SpatialReference.create(4326);

	protected long create() {
		synchronized (Layer.class) {
			return sNextHandle++;
		}
	}

	public long getID() {
		return nativeHandle;
	}

	protected void initLayer() {
		mInitialized = true;
	}

	public boolean isInitialized() {
		return mInitialized;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public boolean isVisible() {
		return mVisible;
	}

	protected void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	protected void setUrl(String url) {
		mUrl = url;
	}

	protected void setFullExtent(Envelope extent) {
		mFullExtent = extent;
	}

	public Envelope getFullExtent() {
		return mFullExtent;
	}

	protected void setInitialExtent(Envelope extent) {
		mInitialExtent = extent;
	}

	protected void setDefaultSpatialReference(SpatialReference sr) {
		mSpatialReference = sr;
	}

	public SpatialReference getSpatialReference() {
		return mSpatialReference;
	}
}
