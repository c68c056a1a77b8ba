/*
 * Computes the great-circle distance on a sphere between two points given as longitude and
 * latitude in degrees. The result is in the unit of EARTH_RADIUS. cosineDistance goes through
 * Cartesian coordinates and a chord. googleDistance uses the haversine formula. toMetre rounds
 * either result to a whole number.
 */
package com.transsion.hippo.base.util;

public final class DistanceHelper {

	private DistanceHelper() {
	}

	private static final double EARTH_RADIUS = 6378137.0;

	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}

	public static double cosineDistance(double lon1, double lat1, double lon2, double lat2) {
		double radLon1 = rad(lon1);
		double radLat1 = rad(lat1);
		double radLon2 = rad(lon2);
		double radLat2 = rad(lat2);
		// Longitude is moved into 0..2π. Every latitude, zero included, is turned into an angle
		// measured from the north pole, as the Cartesian step below expects.
		if (radLon1 < 0)
			radLon1 = Math.PI * 2 - Math.abs(radLon1);
		if (radLat1 < 0)
			radLat1 = Math.PI / 2 + Math.abs(radLat1);
		else
			radLat1 = Math.PI / 2 - Math.abs(radLat1);
		if (radLon2 < 0)
			radLon2 = Math.PI * 2 - Math.abs(radLon2);
		if (radLat2 < 0)
			radLat2 = Math.PI / 2 + Math.abs(radLat2);
		else
			radLat2 = Math.PI / 2 - Math.abs(radLat2);
		double x1, y1, z1, x2, y2, z2;
		x1 = EARTH_RADIUS * Math.cos(radLon1) * Math.sin(radLat1);
		y1 = EARTH_RADIUS * Math.sin(radLon1) * Math.sin(radLat1);
		z1 = EARTH_RADIUS * Math.cos(radLat1);

		x2 = EARTH_RADIUS * Math.cos(radLon2) * Math.sin(radLat2);
		y2 = EARTH_RADIUS * Math.sin(radLon2) * Math.sin(radLat2);
		z2 = EARTH_RADIUS * Math.cos(radLat2);

		// d is the straight chord between the two points. The law of cosines, on a triangle with
		// two sides of one radius each, turns d into the central angle c, and c times the radius
		// is the arc length.
		double d = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) + (z1 - z2) * (z1 - z2));
		double c = Math.acos((EARTH_RADIUS * EARTH_RADIUS * 2 - d * d) / (2 * EARTH_RADIUS * EARTH_RADIUS));
		return c * EARTH_RADIUS;
	}

	/**
	 * 实用的GIS(地理信息系统)公式
	 * <p>
	 * 对于经度(Longitude),东半球应该表示为正数，西半球表示为负数。
	 * 对于纬度(latitude)，北半球表示为正数，南半球表示为负数。
	 */
	public static double googleDistance(double lon1, double lat1, double lon2, double lat2) {
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lon1) - rad(lon2);
		// Example: two points 1 degree apart on the equator give a = 0 and b ≈ 0.017453 rad, so s
		// ≈ 0.017453 and the distance is about 111319.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		return s * EARTH_RADIUS;
	}

	public static long toMetre(double distance) {
		return Math.round(distance);
	}
}
