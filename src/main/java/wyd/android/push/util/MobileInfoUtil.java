/*
 * Static helpers that read the device identifier from the telephony service and report whether an
 * active network is connected; the private constructor keeps the class from being instantiated.
 */
package wyd.android.push.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

/*
 * Get phone infomation
 */

public class MobileInfoUtil {

	private static final String TAG = "MobileInfoUtil";

	private static final void printLog(String str) {
		if (str.length() > 0)
			Log.i(TAG, str);
	}

	private MobileInfoUtil() {
	}

	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The returned value is the device id alone; the subscriber id, model and line number are
		// only written to the log.
		String imei = tm.getDeviceId();

		printLog("IMEI: " + imei);
		printLog("IMSI: " + tm.getSubscriberId());

		printLog("MODEL: " + Build.MODEL);
		printLog("NUMBER: " + tm.getLine1Number());

		return imei;

	}

	/**
	 * 檢查是否為連接網路
	 * 
	 * @return false 為無連接可用網路 true 為連接可用網路
	 */
	public static boolean getNetState(Context context) {

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// True only when active network info exists, is available and is connected; every other
		// path returns false.
		if (cm.getActiveNetworkInfo() != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();

			if (ni != null)
				if (ni.isAvailable()) {
					printLog("Network State: " + ni.getState().toString());

					if (ni.isConnected()) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			else {
				return false;
			}
		} else {
			return false;
		}
	}
}
