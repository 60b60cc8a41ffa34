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
	private Envelope mFullExtent;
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

	/** The stand-in draws through getTile and has no use for the service url. */
	protected void setUrl(String url) {
	}

	protected void setFullExtent(Envelope extent) {
		mFullExtent = extent;
	}

	public Envelope getFullExtent() {
		return mFullExtent;
	}

	/** The app centres the map itself; the initial extent is not used. */
	protected void setInitialExtent(Envelope extent) {
	}

	protected void setDefaultSpatialReference(SpatialReference sr) {
		mSpatialReference = sr;
	}

	public SpatialReference getSpatialReference() {
		return mSpatialReference;
	}
}
