/*
 * Contract for driving a map screen and its slide-up panel: starting a search, fetching the last
 * known location, centring on the user, sliding the panel, and showing a LocationsResponse with
 * flags for snapping, map update, refresh and zoom. The nested LocationFilter enum ties each
 * filter category to the upper-case keywords it accepts.
 */
package callback;

import android.app.Activity;

import com.obratra.android.io.Response.LocationsResponse;

import java.util.Arrays;

public interface MapControl {
    void searchStarted();
    void getLastKnownLocation(Activity activity, com.google.android.gms.tasks.OnSuccessListener resultCallback);
    void updatedSelected();
    void closeSlideUp();
    void slideToAtLeast(int level);

    void centreMapOnUser();

    enum LocationFilter
    {
        near(new String[]{"NEAR", "INREGION"}),
        favourites(new String[]{"FAVOURITESFROMIDS"}),
        recent(new String[]{"RECENT", "SEARCH"}),
        active(new String[]{"ACTIVE"});

        private final String[] keywords;

        LocationFilter(String[] keywords) {
            this.keywords = keywords;
        }

        /**
         * Upper-cases the input before the lookup, so "near" and "inRegion" both match the near
         * filter; a null string throws NullPointerException.
         */
        public boolean matches(String s) {
            return Arrays.asList(keywords).contains(s.toUpperCase());
        }
    }

    void slideToMiddle();

    void displayedLocationList(LocationsResponse listResponse, boolean forceSnapToMiddle, boolean updateMap, boolean refresh, boolean keepZoom);
}
