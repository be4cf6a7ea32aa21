/*
 * Part of the stand-in API server (see ApiServer): the reverse geocoder that the app's GeoBaidu
 * asks (path geocoder/v2/). It answers location=lat,lon with the nearest city of
 * stubs/data/cities.tsv, in the reply shape GeoBaidu reads.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Geocoder {

    /** Farther than this from every listed city, a point has no city (as at sea). */
    private static final double MAX_KM = 500;

    private static final class City {
        final String country;
        final String name;
        final double lat;
        final double lon;

        City(String country, String name, double lat, double lon) {
            this.country = country;
            this.name = name;
            this.lat = lat;
            this.lon = lon;
        }
    }

    private final List<City> cities = new ArrayList<>();

    Geocoder(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] cols = line.split("\t");
            if (cols.length < 4) continue;
            cities.add(new City(cols[0].trim(), cols[1].trim(),
                    Double.parseDouble(cols[2].trim()), Double.parseDouble(cols[3].trim())));
        }
    }

    /** The reply to one request: status 0 with an address, or Baidu's status 2 for bad input. */
    Map<String, Object> reverse(Request r) {
        String[] latLon = r.get("location").split(",");
        double lat, lon;
        try {
            lat = Double.parseDouble(latLon[0].trim());
            lon = Double.parseDouble(latLon[1].trim());
        } catch (RuntimeException e) {
            return Json.obj("status", 2, "message", "Parameter Invalid: location");
        }
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            return Json.obj("status", 2, "message", "Parameter Invalid: location");
        }
        City best = null;
        double bestKm = Double.MAX_VALUE;
        for (City c : cities) {
            double km = distanceKm(lat, lon, c.lat, c.lon);
            if (km < bestKm) {
                bestKm = km;
                best = c;
            }
        }
        String country = "";
        String city = "";
        String address = "";
        if (best != null && bestKm <= MAX_KM) {
            country = best.country;
            city = best.name;
            address = isHan(country) ? country + city : city + ", " + country;
        }
        return Json.obj("status", 0, "result", Json.obj(
                "location", Json.obj("lng", lon, "lat", lat),
                "formatted_address", address,
                "addressComponent", Json.obj("country", country, "city", city)));
    }

    private static boolean isHan(String s) {
        return !s.isEmpty() && s.codePoints().allMatch(
                cp -> Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN);
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
