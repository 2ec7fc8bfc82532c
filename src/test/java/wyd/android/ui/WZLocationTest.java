/*
 * Tests WZLocation on Robolectric, with its result callback recorded by ShadowWZLocation as a
 * result code plus a message. setUp disables both providers, so each test turns on the one it
 * needs and feeds fixes through the shadow LocationManager. The tests cover five cases:
 * coordinates from a last known fix, later updates, the zero report when no provider is on, the
 * address lookup against GeocodeServer with and without a network, and CorrectOffset's shift of
 * points.
 */
package wyd.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import geocode.GeocodeServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import com.privelix.tiantianqiangzhan.HelloLua;
import wyd.android.location.CorrectOffset;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WZLocationTest.ShadowWZLocation.class)
public class WZLocationTest {

    /** Records the results that the game would receive. */
    @Implements(WZLocation.class)
    public static class ShadowWZLocation {
        /**
         * Static and cleared in setUp; each entry reads as the result code, a space, then the
         * message.
         */
        static final List<String> results = new ArrayList<String>();

        @Implementation
        protected static void onDidFinishWithMessage(int result, String message) {
            results.add(result + " " + message);
        }
    }

    private HelloLua activity;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        ShadowWZLocation.results.clear();
        activity = Robolectric.buildActivity(HelloLua.class).setup().get();
        locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // Starting with both providers off makes the zero-coordinate case the default.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    /**
     * Builds a fix tagged with the GPS provider and stamped with the current time; the network
     * case also uses it, delivered to the network provider.
     */
    private static Location fix(double longitude, double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void coordinateComesFromTheLastGpsFixAndLaterFixesFollow() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(116.4, 39.9));
        WZLocation.getCoordinate();
        ShadowLooper.idleMainLooper();
        // Code 1 with a JSON object of Longitude and Latitude, taken from the last known fix.
        assertEquals("1 {\"Longitude\":116.4,\"Latitude\":39.9}", ShadowWZLocation.results.get(0));
        // It keeps listening after the first report, so later fixes are reported without another
        // call.
        assertTrue(WZLocation.isRunning());

        ShadowWZLocation.results.clear();
        // A new fix reaches the registered listener and yields a fresh report once the looper
        // idles.
        locations.simulateLocation(fix(121.5, 31.2));
        ShadowLooper.idleMainLooper();
        assertEquals("1 {\"Longitude\":121.5,\"Latitude\":31.2}", ShadowWZLocation.results.get(0));

        WZLocation.stopLocation();
        assertFalse(WZLocation.isRunning());
    }

    @Test
    public void noEnabledProviderReportsZeroAndAFixLaterIsReported() {
        WZLocation.getCoordinate();
        ShadowLooper.idleMainLooper();
        // With no enabled provider the result is still code 1, with both coordinates 0.
        assertEquals("1 {\"Longitude\":0,\"Latitude\":0}", ShadowWZLocation.results.get(0));

        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        WZLocation.getCoordinate();
        locations.simulateLocation(LocationManager.NETWORK_PROVIDER, fix(113.3, 23.1));
        ShadowLooper.idleMainLooper();
        // Index 2, because entry 1 comes from the second getCoordinate call, before the network
        // fix arrives.
        assertEquals("1 {\"Longitude\":113.3,\"Latitude\":23.1}", ShadowWZLocation.results.get(2));
        WZLocation.stopLocation();
    }

    @Test
    public void addressComesFromTheGeocoderLatitudeFirst() throws Exception {
        // Starts GeocodeServer on port 80 for the lookup and stops it in the finally block, even
        // if the call throws.
        HttpServer geocoder = GeocodeServer.start(80);
        try {
            // The arguments go longitude first, but the returned formatted address lists latitude
            // first.
            WZLocation.getlocation(116.4, 39.9);
            ShadowLooper.idleMainLooper();
        } finally {
            geocoder.stop(0);
        }
        String result = ShadowWZLocation.results.get(0);
        assertTrue(result.startsWith("1 "));
        // The message after the two-character prefix is the geocoder's JSON, and its first result
        // is checked.
        JSONObject place = new JSONObject(result.substring(2)).getJSONArray("results").getJSONObject(0);
        assertEquals("39.9,116.4", place.getString("formatted_address"));
        assertEquals(39.9, place.getJSONObject("geometry").getJSONObject("location").getDouble("lat"), 0);

        // A null active network makes the lookup fail at once, with code 0 and a plain message.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        WZLocation.getlocation(116.4, 39.9);
        ShadowLooper.idleMainLooper();
        assertEquals("0 Please check network state", ShadowWZLocation.results.get(1));
    }

    @Test
    public void offsetMovesPointsInChinaOnly() {
        double[] result = new double[2];
        // transform takes latitude, then longitude, and writes the moved pair into result; a point
        // inside China moves between 100 and 1000 metres.
        CorrectOffset.transform(39.9, 116.4, result);
        float[] metres = new float[1];
        Location.distanceBetween(39.9, 116.4, result[0], result[1], metres);
        assertTrue(metres[0] > 100 && metres[0] < 1000);

        // A point outside China comes back unchanged, checked with zero tolerance.
        CorrectOffset.transform(48.85, 2.35, result);
        assertEquals(48.85, result[0], 0);
        assertEquals(2.35, result[1], 0);
    }
}
