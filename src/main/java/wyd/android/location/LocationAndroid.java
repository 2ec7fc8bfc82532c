/*
 * Gets the device position, either from an optional external listener class found by reflection or
 * from the platform LocationManager, and caches the last longitude, latitude and altitude.
 * setActivity must run first: it stores the activity and looks up the optional class, and without
 * an activity the LocationManager path returns an empty string. getCoordinate fills a caller array
 * and returns a latitude,longitude string. It also registers GPS and network listeners whose
 * updates pass through updateLocation into the cached fields and, if a handler is registered, into
 * a Message. stopListener undoes those registrations and clears the running flag that isRunning
 * reports, and helper methods send geocoding requests over HTTP.
 */
package wyd.android.location;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LocationAndroid {
    static private final String TAG = "LocationAndroid";

    /**
     * Logs at info level under TAG; an empty message produces no log entry.
     */
    static private final void printLog(String pMessage) {
        if (pMessage.length() > 0) {
            Log.i(TAG, pMessage);
        }
    }

    /**
     * Created eagerly when the class loads, and getInstance always returns this object. The public
     * constructor still allows other instances, each with its own cached fields.
     */
    private static LocationAndroid locationAndroid = new LocationAndroid();
    public static final int MSGTYPE_LOCATIONUPDATE = 1;

    public static synchronized LocationAndroid getInstance() {

        return locationAndroid;
    }

    /**
     * Static, so every instance shares the same activity.
     */
    private static Activity m_activity = null;

    public static void setActivity(Activity activity) {
        m_activity = activity;
        try {
            // If the optional listener class cannot be found, the field stays null. getCoordinate,
            // stopListener and isRunning then use only the LocationManager path.
            g_wydLocationListener = Class.forName("com.privelix.baidulocation.WydBDLocationListener");
        } catch (Exception e) {
            g_wydLocationListener = null;
        }
    }

    private LocationManager m_locationManager;
    private boolean m_bRunning = false;

    public LocationAndroid() {
    }

    /**
     * Passed to requestLocationUpdates as the minimum time in milliseconds and the minimum
     * distance in meters between updates.
     */
    private static final int INTERVAL_TIME = 1000; // 经度位置更新时间间隔
    private static final int INTERVAL_DISTANCE = 1;// 经度位置更新距离间隔
    private static Class g_wydLocationListener = null;

    /**
     * Written by updateLocation or from the external listener's JSON in getCoordinate; each is
     * zero until the first fix.
     */
    private double m_dLongitude = 0;   // 经度
    private double m_dLatitude = 0;    // 纬度
    private double m_dAltitude = 0;    // 海拔

    private Handler msgHandler = null;

    public void registerHandler(Handler handler) {
        msgHandler = handler;
    }

    /**
     * Sends the Location as msg.obj with what set to MSGTYPE_LOCATIONUPDATE. With no handler
     * registered, the update is only cached.
     */
    private void sendMsg(Location location) {
        if(msgHandler != null) {
            Message msg = new Message();
            msg.what = MSGTYPE_LOCATIONUPDATE;
            msg.obj = location;
            msgHandler.sendMessage(msg);
        }
    }

    /**
     * Shared sink for last-known fixes and for both listeners' callbacks. It overwrites all three
     * cached fields, notifies the handler and marks the instance running; this is the only place
     * m_bRunning becomes true.
     */
    private void updateLocation(Location location) {
        m_dLongitude = location.getLongitude();
        m_dLatitude = location.getLatitude();
        m_dAltitude = location.getAltitude();

        sendMsg(location);
        m_bRunning = true;
        printLog("curLocation: Longitude = " + m_dLongitude
                + ", Latitude = " + m_dLatitude
                + ", Altitude = " + m_dAltitude
        );
    }

    /**
     * latlng must hold at least three slots: longitude goes to index 0, latitude to 1 and altitude
     * to 2, while the returned string puts latitude first. For example, a fix at latitude 39.9,
     * longitude 116.4 fills {116.4, 39.9, altitude} and returns "39.9,116.4". An empty string
     * means no position was available.
     */
    public String getCoordinate(double[] latlng) {
        Log.i(TAG, "g_wydLocationListener is " + ((g_wydLocationListener == null)? "NULL":g_wydLocationListener.toString()));
        if (g_wydLocationListener != null) {
            try {
                // getLocation is invoked reflectively with the Class object as the receiver, and a
                // String result is parsed as JSON with longitude, latitude and altitude keys. Any
                // exception, or a result that is not a String, falls through to the
                // LocationManager path below.
                Method method = g_wydLocationListener.getMethod("getLocation");
                Object obj = method.invoke(g_wydLocationListener);
                Log.i(TAG, "isRunning " + obj.toString());
                if (obj != null && obj instanceof String) {
                	JSONObject jsonObj = new JSONObject(obj.toString());
                    m_dLongitude = jsonObj.getDouble("longitude");
                    m_dLatitude = jsonObj.getDouble("latitude");
                    m_dAltitude = jsonObj.getDouble("altitude");
                    latlng[0] = jsonObj.getDouble("longitude");
                    latlng[1] = jsonObj.getDouble("latitude");
                    latlng[2] = jsonObj.getDouble("altitude");
                    // The string is built from the JSON text values, so it keeps the external
                    // source's own number formatting.
                    return jsonObj.getString("latitude") + "," + jsonObj.getString("longitude");
                } 
			} catch (Exception e) {
				e.printStackTrace();
            }
        }

        if (m_activity == null) {
            printLog("m_activity is null");
            return "";
        }

        printLog("start getting Coordinate");

        m_locationManager = (LocationManager) m_activity.getSystemService(Context.LOCATION_SERVICE);

        boolean isGPSEnabled = m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Location location = null;
        // GPS is tried first. Its updates are requested whether or not a last-known fix exists, so
        // gpsLocationListener keeps refreshing the cache after this call returns.
        // requestLocationUpdates without a Looper argument uses the calling thread's Looper, so
        // this method needs a Looper thread such as the main thread.
        if (isGPSEnabled) {
            location = m_locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL_TIME, INTERVAL_DISTANCE, gpsLocationListener);
            if (location != null) {
                printLog("Method 1: GPS_PROVIDER");
                updateLocation(location);
                latlng[0] = m_dLongitude;
                latlng[1] = m_dLatitude;
                latlng[2] = m_dAltitude;
                return m_dLatitude + "," + m_dLongitude;
            }
        }
        // Reached when GPS is disabled or has no last-known fix. The network provider is queried
        // the same way, so both listeners can end up registered at once.
        boolean isNetEnabled = m_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (isNetEnabled) {
            location = m_locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            m_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, INTERVAL_TIME, INTERVAL_DISTANCE, netLocationListener);
            if (location != null) {
                printLog("Method 2: NETWORK_PROVIDER");
                updateLocation(location);
                latlng[0] = m_dLongitude;
                latlng[1] = m_dLatitude;
                latlng[2] = m_dAltitude;
                return m_dLatitude + "," + m_dLongitude;
            }
        }

        // Neither provider had a cached fix. latlng is left untouched, but listeners registered
        // above may still fill the cache later.
        return "";
    }

    /**
     * Stops the external listener if present, then unregisters both platform listeners.
     * m_locationManager is set only by getCoordinate's platform path, so before that runs only the
     * flag is cleared.
     */
    public void stopListener() {
        if (g_wydLocationListener != null) {
            try {
                Method method = g_wydLocationListener.getMethod("stop");
                method.invoke(g_wydLocationListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (m_locationManager != null) {
            m_locationManager.removeUpdates(gpsLocationListener);
            m_locationManager.removeUpdates(netLocationListener);
        }
        m_bRunning = false;
    }

    /**
     * Prefers the external listener's Boolean isRunning result. If the class is absent, the call
     * fails, or it returns something other than a Boolean, m_bRunning is reported instead: true
     * once any fix reached updateLocation, false after stopListener.
     */
    public boolean isRunning() {
        if (g_wydLocationListener != null) {
            try {
                Method method = g_wydLocationListener.getMethod("isRunning");
                Object obj = method.invoke(g_wydLocationListener);
                Log.i(TAG, "isRunning " + obj.toString());
                if (obj != null && obj instanceof Boolean) {
                    return (Boolean) obj;
                } 
			} catch (Exception e) {
				e.printStackTrace();
            }
        }
        return m_bRunning;
    }

    /**
     * True only when an active network exists, is available and is connected; without an activity
     * it returns false.
     */
    private boolean getNetState() {
        if (m_activity == null) {
            return false;
        }

        ConnectivityManager connectivity = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivity.getActiveNetworkInfo() == null) {
            return false;
        }

        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            printLog("Network State: " + info.getState().toString());
            if (info.isConnected()) {
                return true;
            }
        }

        return false;
    }

    private String getAddressByGeoPoint(Location location) {

        if (!getNetState()) {
            printLog("network is not available");
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();
        Geocoder geocoder = new Geocoder(m_activity.getBaseContext(), Locale.getDefault());

        List<Address> list = null;
        try {
            list = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException e) {
            printLog("Exception: " + e.getMessage());
        }
        if (list != null && list.size() > 0) {
            Address address = list.get(0);
            if (address.getAddressLine(1) != null)
                stringBuilder.append(address.getAddressLine(1) + " ");
            if (address.getAddressLine(2) != null)
                stringBuilder.append(address.getAddressLine(2) + " ");
            stringBuilder.append(" ±" + location.getAccuracy() + "米");
        }
        printLog("stringBuilder: " + stringBuilder.toString());
        return stringBuilder.toString();
    }

    /**
     * Returns null on the caught failures. With parameters, each value is cast to String and the
     * pairs are sent as a UTF-8 form body; a value that is not a String throws ClassCastException,
     * which the RuntimeException branch turns into null. Without parameters the request has no
     * body, and only ClientProtocolException and IOException are caught.
     */
    private HttpResponse post(Map<String, Object> params, String httpURL) {
        printLog("post, URL=" + httpURL);
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(httpURL);

        httpPost.addHeader("charset", "UTF-8");
        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        HttpResponse result = null;

        if (params != null && params.size() > 0) {
            List<BasicNameValuePair> formParams = new ArrayList<BasicNameValuePair>();

            for (String key : params.keySet()) {
                formParams.add(new BasicNameValuePair(key, (String) params.get(key)));
            }
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));
                result = httpClient.execute(httpPost);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                result = null;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                result = null;
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
            } catch (RuntimeException e) {
                e.printStackTrace();
                result = null;
            }
        } else {
            try {
                result = httpClient.execute(httpPost);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Posts to URL and returns the whole response body as text. It returns an empty string if
     * there is no network, no response, or the body cannot be read.
     */
    private String getValues(Map<String, Object> params, String URL) {
        if (!getNetState()) {
            printLog("network is not available");
            return "";
        }

        String returnStr = "";
        HttpResponse response = post(params, URL);
        if (response != null) {
            try {
                returnStr = EntityUtils.toString(response.getEntity());
                response.removeHeaders("operator");
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        printLog("Response: " + returnStr);
        return returnStr;

    }

    /**
     * Fetches URL with GET and parses the body as JSON. It logs the body and, when a results array
     * exists, reads the first entry's address; every failure is caught and printed.
     */
    private void getLocationFromNet(String URL) {
        if (!getNetState()) {
            printLog("network is not available");
            return;
        }

        HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(URL);
        String responseStr = "";
        try {
            HttpResponse response = client.execute(get);
            responseStr = EntityUtils.toString(response.getEntity());
            printLog("getLocationFromNet: " + responseStr);
            JSONObject jsonobject = new JSONObject(responseStr);

            if (jsonobject.optJSONArray("results") != null) {
                printLog("jsonresult: " + jsonobject.toString());
                JSONObject firstResult = jsonobject.optJSONArray("results").optJSONObject(0);
                firstResult.optString("address");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 将经纬度转换成文字信息 经度:latlng= ,纬度:latlng=
     */
    public String getAddress(String latlng) {
        // latlng is expected as latitude,longitude, the form getCoordinate returns. The request
        // goes through getValues, so it is sent as a POST with no body and returns the raw JSON
        // text or an empty string.
        String url = "http://maps.google.com/maps/api/geocode/json?latlng="+latlng+"&language=zh-CN&sensor=false";

        return getValues(null, url);
    }

    /*
     * 将文字信息转换成经纬度
     */
    public String getLatlng(String address) {
        // Same request path as getAddress, with the address text placed in the address query
        // parameter.
        String url = "http://maps.google.com/maps/api/geocode/json?address="+address+"&language=zh-CN&sensor=false";

        return getValues(null, url);
    }
										
    /**
     * Registered by getCoordinate for the GPS provider. Non-null fixes go to updateLocation, and
     * provider state changes are only logged.
     */
    private final LocationListener gpsLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            printLog("### GPS ### onLocationChanged");
            if (location != null) {
                updateLocation(location);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            printLog("### GPS ### onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            printLog("### GPS ### onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            printLog("### GPS ### onStatusChanged, provider=" + provider + ", status=" + status);
        }
    };

    /**
     * Handles the network provider the same way as the GPS listener, so whichever provider reports
     * last sets the cached position.
     */
    private final LocationListener netLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            printLog("### NET ### onLocationChanged");
            if (location != null) {
                updateLocation(location);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            printLog("### NET ### onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            printLog("### NET ### onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            printLog("### NET ### onStatusChanged, provider=" + provider + ", status=" + status);
        }
    };
}
