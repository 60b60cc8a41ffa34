// Stand-in for ArcGIS Runtime for Android's com.esri.core.map.Graphic: a geometry with its symbol
// and attributes (the info template is not used by this app).
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.Symbol;

import java.util.Map;

public class Graphic {
	private final Geometry mGeometry;
	private final Symbol mSymbol;
	private final Map<String, Object> mAttributes;

	public Graphic(Geometry geometry, Symbol symbol, Map<String, Object> attributes, Object infoTemplate) {
		mGeometry = geometry;
		mSymbol = symbol;
		mAttributes = attributes;
	}

	public Geometry getGeometry() {
		return mGeometry;
	}

	public Symbol getSymbol() {
		return mSymbol;
	}

	public Object getAttributeValue(String name) {
		return mAttributes == null ? null : mAttributes.get(name);
	}
}
