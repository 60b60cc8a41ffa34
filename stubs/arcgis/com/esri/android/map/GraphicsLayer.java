// Stand-in for ArcGIS Runtime for Android's com.esri.android.map.GraphicsLayer: graphics kept under
// increasing ids, each visible or hidden; the map view draws the visible ones.
package com.esri.android.map;

import com.esri.core.map.Graphic;

import java.util.LinkedHashMap;
import java.util.HashSet;

/**
 * Stores graphics in insertion order under ids counted from 1, never reused after removeAll;
 * hiding a graphic only records its id.
 */
public class GraphicsLayer extends Layer {
	private final LinkedHashMap<Integer, Graphic> mGraphics = new LinkedHashMap<Integer, Graphic>();
	private final HashSet<Integer> mHidden = new HashSet<Integer>();
	private int mNextID = 1;

	public GraphicsLayer() {
		nativeHandle = create();
		initLayer();
	}

	public synchronized int addGraphic(Graphic graphic) {
		int id = mNextID++;
		mGraphics.put(id, graphic);
		return id;
	}

	public synchronized void removeAll() {
		mGraphics.clear();
		mHidden.clear();
	}

	public synchronized int[] getGraphicIDs() {
		int[] ids = new int[mGraphics.size()];
		int i = 0;
		for (int id : mGraphics.keySet()) {
			ids[i++] = id;
		}
		return ids;
	}

	public synchronized Graphic getGraphic(int id) {
		return mGraphics.get(id);
	}

	public synchronized void setGraphicVisible(int id, boolean visible) {
		if (visible) {
			mHidden.remove(id);
		} else {
			mHidden.add(id);
		}
	}

	public synchronized boolean isGraphicVisible(int id) {
		return mGraphics.containsKey(id) && !mHidden.contains(id);
	}
}
