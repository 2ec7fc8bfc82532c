/*
 * Stand-in for the Google geocoding service that LocationAndroid.getAddress and getLatlng call
 * (http://maps.google.com/maps/api/geocode/json?...), which can't be reached here. It is not part
 * of the app. It listens on 127.0.0.1 (port 80 unless given) and answers that path in the
 * service's JSON shape, built from the request: a "latlng" of "lat,lng" comes back as the result's
 * formatted_address and geometry.location; an "address" that is itself "lat,lng" likewise; any
 * other address, having no map data behind it, gets status ZERO_RESULTS. Requests reach it
 * through stubs/hosts (-Djdk.net.hosts.file), so the app's URLs stay unchanged.
 *
 * Run: java stubs/server/geocode/GeocodeServer.java [port]
 */
package geocode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class GeocodeServer {

    public static final String PATH = "/maps/api/geocode/json";

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, GeocodeServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String place = null;
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (eq >= 0 && (key.equals("latlng") || key.equals("address"))) {
                place = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        byte[] body = answer(place).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String answer(String place) {
        // A request with neither parameter gets ZERO_RESULTS here, where the real service answers
        // INVALID_REQUEST.
        String[] parts = place == null ? new String[0] : place.split(",");
        try {
            if (parts.length == 2) {
                double lat = Double.parseDouble(parts[0].trim());
                double lng = Double.parseDouble(parts[1].trim());
                // Real results also carry address_components, place_id and types; these carry only
                // formatted_address and geometry.location.
                return "{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"" + lat + "," + lng
                        + "\",\"geometry\":{\"location\":{\"lat\":" + lat + ",\"lng\":" + lng + "}}}]}";
            }
        } catch (NumberFormatException e) {
            // Not a coordinate pair: no map data to place it.
        }
        return "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        start(port);
        System.out.println("GeocodeServer on 127.0.0.1:" + port + PATH);
    }
}
