// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: conversion
// between map positions and view pixels. MapView's implementation always reflects the current
// centre and zoom, so a kept reference stays valid after pan and zoom.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	/** Fills out (or a new Point if out is null) with the view pixel of in, and returns it. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);

	/** Pixels that the given distance spans at the equator at the current zoom. */
	float metersToEquatorPixels(float meters);
}
