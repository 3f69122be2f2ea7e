/*
 * Checks Location.sortByDistance and getDistanceString. With no device position the array keeps
 * its order; with one it is reordered in place, nearest first, and the distance text is given in
 * miles.
 */
package com.obratra.android.objects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The order of the near lists (SlideUpContentLocations, LocationSearchActivity) and the distance they show. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Builds a bare Location with only a code and coordinates, which is enough for sorting and
     * distance.
     */
    private static Location at(String code, double latitude, double longitude) {
        Location location = new Location();
        location.locationCode = code;
        location.latitude = latitude;
        location.longitude = longitude;
        return location;
    }

    private static String[] codes(Location[] locations) {
        String[] codes = new String[locations.length];
        for (int i = 0; i < locations.length; i++) codes[i] = locations[i].locationCode;
        return codes;
    }

    @Test
    public void sortByDistanceOrdersNearestFirstAndLeavesTheOrderWithoutADevicePosition() {
        // The device position reuses at() and converts it to an android.location.Location with
        // toLocation.
        android.location.Location device = at("", 52.672566, 1.040434).toLocation();
        Location[] locations = {at("coast", 52.85, 1.20), at("station", 52.6762, 1.0456), at("market", 52.6731, 1.0412)};

        Location.sortByDistance(null, locations);
        assertArrayEquals(new String[] {"coast", "station", "market"}, codes(locations));

        Location.sortByDistance(device, locations);
        assertArrayEquals(new String[] {"market", "station", "coast"}, codes(locations));
        // The coast point is about 22.5 km from the device, or 13.96 miles, shown as 14 miles.
        assertEquals("14 miles", locations[2].getDistanceString(device, RuntimeEnvironment.getApplication()));
    }
}
