package com.talrovan.Intelsys.fences;

import com.google.android.gms.maps.model.LatLng;

/*
 E	C(x4, y4)

|
|
|       A(x1, y1)
|      /	\
|D(x3, y3)  \ B(x2, y2)
*/
class Leg {

	LatLng start;
	LatLng end;

	Leg (LatLng start, LatLng end) {
		this.start = start;
		this.end = end;
	}

	// Orientation of the ordered triplet: 0 collinear, 1 or 2 for the two turning directions
	private static int getOrientation(LatLng A, LatLng B, LatLng C) {

		double value =  ((B.latitude - A.latitude) * (C.longitude - B.longitude)) - ((B.longitude - A.longitude) * (C.latitude - B.latitude));

		if (value == 0) {return 0;}
		else {
			return (value > 0) ? 1 : 2;
		}

	}

	/**
	 * General-case test only: collinear or touching legs, where orientations are 0, are not
	 * handled as crossings.
	 */
	boolean doesIntersect(Leg other) {

		int o1 = Leg.getOrientation(this.start, this.end, other.start);
		int o2 = Leg.getOrientation(this.start, this.end, other.end);
		int o3 = Leg.getOrientation(other.start, other.end, this.start);
		int o4 = Leg.getOrientation(other.start, other.end, this.end);

		return (o1 != o2 && o3 != o4);
	}

}
