/*
 * Tests the location search screen as the pay screen opens it when a deep link carries no location
 * code. setUp places the device, opens the pay screen from the link and keeps the intent it
 * started. Each test builds the search screen from that intent, and handBack returns its result to
 * the pay screen. The pay screen then shows the chosen location or, for an unknown code, opens the
 * search again.
 */
package com.obratra.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import server.StubServer;
import testing.AppRun;

/** The location picker as the deep link without a location code opens it: nearby list, code typed, code handed back. */
@RunWith(RobolectricTestRunner.class)
public class LocationSearchActivityTest {
    private StubServer server;
    private PayStayCreateActivity pay;
    private Intent searchIntent;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        AppRun.placeDevice(52.6705, 1.0480); // beside Mill Lane
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://link.parking.example/park"));
        link.setClass(RuntimeEnvironment.getApplication(), PayStayCreateActivity.class);
        pay = Robolectric.buildActivity(PayStayCreateActivity.class, link).setup().get();
        // The pay screen starts the search as soon as it is set up, so the intent is captured here
        // for every test.
        searchIntent = shadowOf(pay).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private LocationSearchActivity openSearch() {
        assertEquals(LocationSearchActivity.class.getName(), searchIntent.getComponent().getClassName());
        return Robolectric.buildActivity(LocationSearchActivity.class, searchIntent).setup().get();
    }

    /**
     * Checks that the search finished with RESULT_OK, then delivers its result intent to the pay
     * screen as if the search had returned.
     */
    private void handBack(LocationSearchActivity search) {
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        shadowOf(pay).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
    }

    @Test
    public void nearbyLocationsNearestFirstAndTheChosenOneHandedBackByCode() {
        LocationSearchActivity search = openSearch();
        RecyclerView list = search.findViewById(R.id.locationsList);
        // The list fills asynchronously; five nearby locations are expected.
        AppRun.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        List<List<String>> rows = AppRun.rows(list);
        // Ordered by distance from the placed device, the codes are not in numeric order: 4104
        // comes first, then 4101.
        assertEquals(List.of("4104", "4101", "4102", "4103", "4105"), rows.stream().map(r -> r.get(0)).toList());

        AppRun.row(list, 2).performClick();
        // The third row is 4102, and the chosen code travels in the extra named l.
        assertEquals("4102", shadowOf(search).getResultIntent().getStringExtra("l"));
        handBack(search);
        // The pay screen looks the code up and adds its PAY_STAY_CREATE fragment, which shows that
        // location's name.
        AppRun.waitUntil(() -> pay.getSupportFragmentManager().findFragmentByTag("PAY_STAY_CREATE") != null);
        assertTrue(AppRun.texts(pay.getWindow().getDecorView()).contains("Station Road Car Park"));
    }

    @Test
    public void deniedLocationIsNeitherReadNorAskedForAgain() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationSearchActivity search = openSearch();
        ShadowActivity.PermissionsRequest asked = shadowOf(search).getLastRequestedPermission();
        // Both permissions are answered as denied. No new request follows, so the last recorded
        // request is still the same object.
        search.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(search).getLastRequestedPermission());

        // After pending requests finish, the list still has no adapter, so no location was read.
        AppRun.finishRequests();
        assertNull(((RecyclerView) search.findViewById(R.id.locationsList)).getAdapter());
    }

    @Test
    public void typedCodeIsHandedBackAndAnUnknownOneReopensTheSearch() {
        LocationSearchActivity search = openSearch();
        EditText text = search.findViewById(R.id.locationText);
        text.setText("4199");
        // Pressing done hands back the typed code at once; it is not checked here.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("4199", shadowOf(search).getResultIntent().getStringExtra("l"));
        handBack(search);

        // The pay screen cannot find 4199, so it shows a toast and starts the search again.
        AppRun.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The location could not be found.", ShadowToast.getTextOfLatestToast());
        Intent again = shadowOf(pay).getNextStartedActivity();
        assertEquals(LocationSearchActivity.class.getName(), again.getComponent().getClassName());
    }
}
