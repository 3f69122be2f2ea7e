/*
 * Starts the app against a local server and checks the first screen. It expects the location
 * display fragment, a list of nearby locations ordered by distance, and map markers that become
 * visible once clustering finishes. Each test gets a fresh server that is started before it and
 * stopped after it.
 */
package com.obratra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.obratra.android.activity.HomeActivity;
import com.obratra.android.activity.ObraTraActivity;
import com.obratra.android.fragment.LocationDisplayFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import server.StubServer;
import testing.AppRun;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Created by setUp and stopped by tearDown, so no server outlives a test.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startShowsTheMapWithTheLocationsNearTheDefaultPositionListedAndPinned() {
        HomeActivity activity = AppRun.startHome();
        // Waits for both the list view and at least one row, because the list fills
        // asynchronously; asserting earlier would see an empty list.
        AppRun.waitUntil(() -> AppRun.locationList(activity) != null && !AppRun.rows(AppRun.locationList(activity)).isEmpty());

        assertTrue(ObraTraActivity.getCurrentFragment() instanceof LocationDisplayFragment);
        RecyclerView list = AppRun.locationList(activity);
        List<List<String>> rows = AppRun.rows(list);
        // The stand-in's five locations within reach of the default position, nearest first; the sixth is far away.
        assertEquals(5, rows.size());
        assertTrue(rows.get(0).toString(), rows.get(0).contains("Market Street Car Park"));
        assertTrue(rows.toString(), rows.stream().noneMatch(row -> row.contains("Coast Road Car Park")));

        // Once the camera settles on the device, the region's locations are pinned (clustered off the main thread).
        GoogleMap map = AppRun.map(activity);
        AppRun.waitUntil(() -> map.getMarkers().stream().anyMatch(Marker::isVisible));
        // The marker count is read only after one marker becomes visible; checking right after
        // start would race the background clustering.
        assertTrue(map.getMarkers().size() >= 1);
    }
}
