package com.zenlenor.mostaza;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.zenlenor.mostaza.dto.PromoDTO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What the nearby-promos job keeps between runs: the last location it got and the promos it has
 * already notified.
 */
public class AppPreference {

    private static final String LATITUDE = "CURRENT_LATITUDE";
    private static final String LONGITUDE = "CURRENT_LONGITUDE";
    private static final String NOTIFIED_PROMOS = "NOTIFIED_PROMOS";

    private final SharedPreferences preferences;

    public AppPreference(Context context) {
        preferences = context.getSharedPreferences("MOSTAZA_PREFERENCES", Context.MODE_PRIVATE);
    }

    public void setCurrentLocation(Location location) {
        // SharedPreferences has no double, so the raw bits go in a long. This keeps full
        // precision, which putFloat would lose.
        preferences.edit()
                .putLong(LATITUDE, Double.doubleToLongBits(location.getLatitude()))
                .putLong(LONGITUDE, Double.doubleToLongBits(location.getLongitude()))
                .apply();
    }

    /**
     * The last saved location, or null when none was saved yet.
     */
    public Location getCurrentLocation() {
        // Only the latitude is checked, since both values are written in one apply.
        if (!preferences.contains(LATITUDE)) {
            return null;
        }
        Location location = new Location("AppPreference");
        location.setLatitude(Double.longBitsToDouble(preferences.getLong(LATITUDE, 0)));
        location.setLongitude(Double.longBitsToDouble(preferences.getLong(LONGITUDE, 0)));
        return location;
    }

    /**
     * Remembers the given promos as notified and returns those that were not notified before.
     */
    public List<PromoDTO> saveData(List<PromoDTO> promos) {
        // The set getStringSet returns must not be modified, so a copy is edited and stored.
        Set<String> notified = new HashSet<>(preferences.getStringSet(NOTIFIED_PROMOS, new HashSet<String>()));
        List<PromoDTO> news = new ArrayList<>();
        for (PromoDTO promo : promos) {
            // add is false for ids already present, duplicates in the same list included. A null
            // id is stored as "null".
            if (notified.add(String.valueOf(promo.getId()))) {
                news.add(promo);
            }
        }
        // Nothing shown here ever removes an id, so the set only grows.
        preferences.edit().putStringSet(NOTIFIED_PROMOS, notified).apply();
        return news;
    }
}
