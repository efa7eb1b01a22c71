package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for Google's web services on maps.googleapis.com: directions (one straight route),
 * distance matrix (the distance on the sphere, driven at a fixed speed) and geocode (an address
 * made from the position, or a position for a place the seed knows by name).
 */
final class Maps {

    /** The speed every stand-in route is driven at, in km/h. */
    static final double SPEED_KMH = 25;

    private static final double EARTH_KM = 6371.0088;

    private Maps() {
    }

    static void routes(Map<String, Server.Handler> t) {
        t.put("maps.googleapis.com/maps/api/directions/json", Maps::directions);
        t.put("maps.googleapis.com/maps/api/distancematrix/json", Maps::distanceMatrix);
        t.put("maps.googleapis.com/maps/api/geocode/json", Maps::geocode);
    }

    /** One route of one leg of one step: the straight line from origin to destination. */
    private static Object directions(Server.Call c, Map<String, Object> s) {
        double[] from = place(s, c.get("origin"));
        double[] to = place(s, c.get("destination"));
        if (from == null || to == null) {
            return Api.obj("status", "NOT_FOUND", "routes", Api.list());
        }
        Map<String, Object> step = Api.obj("polyline", Api.obj("points", encode(from, to)));
        return Api.obj("status", "OK", "routes", Api.list(Api.obj("legs", Api.list(Api.obj("steps", Api.list(step))))));
    }

    /** rows[i].elements[j]: from origins[i] to destinations[j] ("|"-separated). */
    private static Object distanceMatrix(Server.Call c, Map<String, Object> s) {
        List<Object> rows = new ArrayList<>();
        String[] destinations = c.get("destinations").split("\\|");
        for (String o : c.get("origins").split("\\|")) {
            double[] from = place(s, o);
            List<Object> elements = new ArrayList<>();
            for (String d : destinations) {
                double[] to = place(s, d);
                if (from == null || to == null) {
                    elements.add(Api.obj("status", "NOT_FOUND"));
                } else {
                    double km = km(from[0], from[1], to[0], to[1]);
                    elements.add(Api.obj("status", "OK", "distance", distance(km), "duration", duration(km)));
                }
            }
            rows.add(Api.obj("elements", elements));
        }
        return Api.obj("status", "OK", "rows", rows);
    }

    /** latlng=... gives an address made from the position; address=... the position of a known place. */
    private static Object geocode(Server.Call c, Map<String, Object> s) {
        double[] at = place(s, c.p.containsKey("latlng") ? c.get("latlng") : c.get("address"));
        if (at == null) {
            return Api.obj("status", "ZERO_RESULTS", "results", Api.list());
        }
        return Api.obj("status", "OK", "results", Api.list(address(s, at)));
    }

    /**
     * A result in Google's shape for a position: street number and road from the coordinates,
     * then block, ward, locality, district, state, country and postcode of the nearest city in the
     * seed. As with Google, a part the city has no name for is left out, so indices vary.
     */
    static Map<String, Object> address(Map<String, Object> s, double[] at) {
        Map<String, Object> city = null;
        double best = Double.MAX_VALUE;
        for (Map<String, Object> c : Api.items(s, "cities")) {
            double km = km(at[0], at[1], Api.num(c.get("lat")), Api.num(c.get("lng")));
            if (km < best) {
                best = km;
                city = c;
            }
        }
        long a = Math.round(Math.abs(at[0]) * 10000), b = Math.round(Math.abs(at[1]) * 10000);
        String number = String.valueOf(1 + a % 200);
        String road = "Sector " + (1 + b % 60) + " Road";
        String block = "Block " + (char) ('A' + (a / 200) % 8);
        String ward = "Ward " + (1 + (a + b) % 40);
        List<Object> components = Api.list(
                component(number, "street_number"), component(road, "route"),
                component(block, "sublocality_level_2", "sublocality", "political"),
                component(ward, "sublocality_level_1", "sublocality", "political"),
                component(city.get("name"), "locality", "political"),
                component(city.get("district"), "administrative_area_level_2", "political"),
                component(city.get("state"), "administrative_area_level_1", "political"),
                component(city.get("country"), "country", "political"),
                component(city.get("postcode"), "postal_code"));
        components.removeIf(part -> String.valueOf(((Map<?, ?>) part).get("long_name")).matches("|null"));
        String formatted = number + ", " + road + ", " + block + ", " + ward + ", " + city.get("name") + ", "
                + city.get("state") + " " + city.get("postcode") + ", " + city.get("country");
        return Api.obj("formatted_address", formatted, "address_components", components);
    }

    private static Map<String, Object> component(Object name, String... types) {
        return Api.obj("long_name", name, "types", Api.list((Object[]) types));
    }

    /** "lat,lng", or the name of a city or of a trip's pickup or destination in the seed. */
    static double[] place(Map<String, Object> s, String text) {
        double[] at = latLng(text);
        if (at != null) {
            return at;
        }
        String name = text.trim().toLowerCase(Locale.US);
        if (name.isEmpty()) {
            return null;
        }
        for (Map<String, Object> c : Api.items(s, "cities")) {
            if (name.contains(String.valueOf(c.get("name")).toLowerCase(Locale.US))) {
                return new double[]{Api.num(c.get("lat")), Api.num(c.get("lng"))};
            }
        }
        for (Map<String, Object> t : Api.trips(s)) {
            if (name.contains(String.valueOf(t.get("source_name")).toLowerCase(Locale.US))) {
                return latLng(String.valueOf(t.get("pickuplatlng")));
            }
            if (name.contains(String.valueOf(t.get("dest_name")).toLowerCase(Locale.US))) {
                return latLng(String.valueOf(t.get("destLatLong")));
            }
        }
        return null;
    }

    /** "lat,lng" (spaces allowed) as two numbers, or null. */
    static double[] latLng(String text) {
        String[] parts = text.trim().split("\\s*,\\s*");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in km (haversine). */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_KM * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static Map<String, Object> distance(double km) {
        return Api.obj("text", km < 1 ? Math.round(km * 1000) + " m" : String.format(Locale.US, "%.1f km", km));
    }

    private static Map<String, Object> duration(double km) {
        long minutes = Math.max(1, Math.round(Math.round(km / SPEED_KMH * 3600) / 60.0));
        return Api.obj("text", minutes < 60 ? minutes + (minutes == 1 ? " min" : " mins")
                : minutes / 60 + (minutes / 60 == 1 ? " hour " : " hours ") + minutes % 60 + (minutes % 60 == 1 ? " min" : " mins"));
    }

    /** Google's encoded polyline format for the given points. */
    static String encode(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
