/*
 * Shifts a WGS-84 latitude and longitude to GCJ-02 by adding offsets computed from two fixed
 * series, and writes the result into a caller array. Points outside a rectangular bounding box are
 * copied unchanged. transform takes latitude first and longitude second, and writes latitude to
 * result[0] and longitude to result[1], so result needs at least two slots.
 */
package wyd.android.location;

/***
 * 坐标系转换 将经纬度从Gps坐标系转换为火星坐标系
 * 
 *
 */
public class CorrectOffset {

	// WGS-84 to GCJ-02
	public static void transform(double wgsLat, double wgsLng, double result[]) {
		// This is only a box test. For example, latitude 40 with longitude 150 fails the longitude
		// bound and is returned as given, with no offset.
		if (outOfChina(wgsLat, wgsLng)) {
			result[0] = wgsLat;
			result[1] = wgsLng;
			return;
		}
		// Both series take inputs relative to longitude 105 and latitude 35. Note that x is the
		// longitude offset in both calls.
		double dLat = transformLat(wgsLng - 105.0, wgsLat - 35.0);
		double dLon = transformLon(wgsLng - 105.0, wgsLat - 35.0);
		double radLat = wgsLat / 180.0 * pi;
		double magic = Math.sin(radLat);
		magic = 1 - ee * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		// The series values are treated as meters and converted to degrees. Latitude uses the
		// meridian radius a(1-ee)/(1-ee·sin²φ)^1.5, and longitude uses the parallel radius
		// a·cosφ/√(1-ee·sin²φ).
		dLat = (dLat * 180.0)
				/ ((a * (1 - ee)) / (magic * sqrtMagic) * pi);
		dLon = (dLon * 180.0)
				/ (a / sqrtMagic * Math.cos(radLat) * pi);
		result[0] = wgsLat + dLat;
		result[1] = wgsLng + dLon;
	}

	private static boolean outOfChina(double lat, double lon) {
		if (lon < 72.004 || lon > 137.8347)
			return true;
		if (lat < 0.8293 || lat > 55.8271)
			return true;
		return false;
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y
				+ 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1
				* Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0
				* pi)) * 2.0 / 3.0;
		return ret;
	}

	final static double a = 6378245.0;
	final static double pi = Math.PI;
	final static double ee = 0.00669342162296594323;
}
