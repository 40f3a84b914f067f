package com.zenlenor.mostaza.util;

public class DistanceUtil {

    private static final double EARTH_RADIUS_KM = 6371;

    /**
     * Great-circle distance in kilometres between two points (haversine), with the height
     * difference in metres taken into account.
     */
    public static double distance(double lat1, double lat2, double lon1, double lon2, double el1, double el2) {
        double latDistance = Math.toRadians(lat2 - lat1);
        double lonDistance = Math.toRadians(lon2 - lon1);
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        double km = EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // Elevations are in metres, so they are turned into km before being combined.
        double heightKm = (el1 - el2) / 1000;
        // Points 3 km apart with a 400 m height difference give sqrt(9 + 0.16) ≈ 3.03 km.
        return Math.sqrt(km * km + heightKm * heightKm);
    }
}
