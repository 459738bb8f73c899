// Stand-in for the chat SDK's LatLng: a latitude and longitude pair.
package com.ixsarex.util;

public class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
