// Stand-in for ArcGIS Runtime for Android's com.esri.core.symbol.TextSymbol: a text label drawn at
// a point.
package com.esri.core.symbol;

public class TextSymbol implements Symbol {
	private final int mSize;
	private final String mText;
	private final int mColor;

	public TextSymbol(int size, String text, int color) {
		mSize = size;
		mText = text;
		mColor = color;
	}

	public int getSize() {
		return mSize;
	}

	public String getText() {
		return mText;
	}

	public int getColor() {
		return mColor;
	}
}
