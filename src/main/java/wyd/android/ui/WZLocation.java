/*
 * Gets the device position and reverse-geocoded addresses through LocationAndroid and returns each
 * result to native code on the Cocos2d-x GL thread. Direct queries run on the UI thread, while
 * continuous updates come through the handler that setActivity registers with LocationAndroid.
 * Every outcome goes through callbackOnGLThread as a result code, 1 for success or 0 for failure,
 * with a JSON coordinate string, an address or an error text. setActivity must come before
 * getCoordinate or getlocation, which use m_activity without a null check.
 */
package wyd.android.ui;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

import wyd.android.location.LocationAndroid;

public class WZLocation {

    private static final String TAG = "WZLocation";
    private static Activity m_activity = null;
    private static Handler m_handler = null;
    private static final int RESULT_TRUE = 1;
    private static final int RESULT_FALSE = 0;

    /**
     * Empty messages are not logged.
     */
    private static final void printLog(String msg) {
        if (msg.length() > 0) {
            Log.i(TAG, msg);
        }
    }

    public static void setActivity(Activity activity) {
        m_activity = activity;
        LocationAndroid.setActivity(m_activity);

        // LocationAndroid posts its asynchronous updates here, each with the Location in obj.
        m_handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // The JSON is built by concatenation: a longitude of 121.5 and a latitude of
                    // 31.2 give {"Longitude":121.5,"Latitude":31.2}.
                    case LocationAndroid.MSGTYPE_LOCATIONUPDATE: {
                        Location location = (Location) msg.obj;
                        String strJson = "{\"Longitude\":" + location.getLongitude() + ",\"Latitude\":" + location.getLatitude() + "}";
                        printLog("strJson: " + strJson);
                        callbackOnGLThread(RESULT_TRUE, strJson);
                    }
                    break;
                    // Code 0 and any other code fall through and are ignored.
                    case RESULT_FALSE:
                    default:
                        break;
                }
            }
        };
        LocationAndroid.getInstance().registerHandler(m_handler);
    }

    public static void getCoordinate() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getCoordinate fills arr with longitude, latitude and altitude at indices 0 to 2,
                // and its returned string selects the branch below.
                double[] arr = new double[3];
                String strCoordinate = LocationAndroid.getInstance().getCoordinate(arr);
                // An empty result is still reported as success, with both coordinates set to 0.
                if (strCoordinate.equals("")) {
                    String strJson = "{\"Longitude\":" + 0 + ",\"Latitude\":" + 0 + "}";
                    printLog("strJson: " + strJson);
                    callbackOnGLThread(RESULT_TRUE, strJson);
                } else if (strCoordinate.equals("disable")) {
                    printLog("- -");
                    callbackOnGLThread(RESULT_FALSE, "Please enable location services");

                } else {
                    printLog("^ ^ " + strCoordinate + " Longitude " + arr[0] + " Latitude " + arr[1] + " altitude" + arr[2]);
                    String strJson = "{\"Longitude\":" + arr[0] + ",\"Latitude\":" + arr[1] + "}";
                    printLog("strJson: " + strJson);
                    callbackOnGLThread(RESULT_TRUE, strJson);
                }
            }
        });
    }
    
    public static void getlocation(final double dLongitude, final double dLatitude) {
    	m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// Latitude comes first: a longitude of 121.5 and a latitude of 31.2 give
            	// "31.2,121.5".
            	String coordinate = dLatitude + "," + dLongitude;
				String strAddress = LocationAndroid.getInstance().getAddress(coordinate);
                if (strAddress.equals("")) {
                    callbackOnGLThread(RESULT_FALSE, "Please check network state");
                }else {
                	printLog("strAddress: " + strAddress);
                    callbackOnGLThread(RESULT_TRUE, strAddress);
				}
            }
        });
	}
     
     /**
      * Both this and isRunning delegate to the LocationAndroid singleton.
      */
     public static void stopLocation(){
         LocationAndroid.getInstance().stopListener();
     }

     public static boolean isRunning() {
         return LocationAndroid.getInstance().isRunning();
     }
	
    private static void callbackOnGLThread(int result, String info) {
        // Results are dropped when no activity is set or when it is not a Cocos2dxActivity.
        if (m_activity != null) {
            if (m_activity instanceof Cocos2dxActivity) {
                ((Cocos2dxActivity) m_activity).runOnGLThread(new WZCallbackRunnable(result, info));
            }
        }
    }

    private static class WZCallbackRunnable implements Runnable {

        private int m_result;
        private String m_message;

        public WZCallbackRunnable(int result, String message) {
            m_result = result;
            m_message = message;
        }

        @Override
        public void run() {
            // A null or empty message selects the native call that takes no message.
            if (m_message != null && m_message.length() > 0) {
                onDidFinishWithMessage(m_result, m_message);
            } else {
                onDidFinish(m_result);
            }
        }
    }

    private static native void onDidFinishWithMessage(int result, String message);

    private static native void onDidFinish(int result);
}
