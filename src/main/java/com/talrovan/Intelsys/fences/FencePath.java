/*
 * Holds an ordered list of map points and can split it into legs, each joining two consecutive
 * points.
 */
package com.talrovan.Intelsys.fences;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;

public class FencePath {

	private static final String TAG = FencePath.class.getCanonicalName();
	public ArrayList<LatLng> points;

	public FencePath(ArrayList<LatLng> points){
		this.points = points;
	}

	public FencePath(LatLng[] points){
		// Copies the array into a new growable list so addPoint can append; the list constructor
		// instead keeps the caller's list.
		this.points = new ArrayList<>(Arrays.asList(points));
	}

	public void addPoint(LatLng point){
		if(validatePoint(point)){
			points.add(point);
		} else {
			Log.e(TAG, "cannot add. point invalid");
		}
	}

	public Boolean validatePoint(LatLng point){
		ArrayList<Leg> legs = getLegs();

		for (Leg leg:legs) {
		}
		return false;
	}


	/*
	 *	Compiles an array of Leg objects, each leg being two LatLng points defined
	 *	by an array of LatLng points.
	 */
	private ArrayList<Leg> getLegs(){
		ArrayList<Leg> legs = new ArrayList<>();

		// Fewer than two points give no legs; three points A, B, C give the legs A-B and B-C.
		if (this.points.size() > 1) {
			for (int i = 1; i < this.points.size(); i++) {
				legs.add(new Leg(this.points.get(i-1), this.points.get(i)));
			}
		}

		return legs;

	}
}
