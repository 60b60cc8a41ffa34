// Stand-in for ArcGIS Runtime for Android's com.esri.core.geometry.Geometry: the common type of
// the geometries below.
package com.esri.core.geometry;

public abstract class Geometry {
}
