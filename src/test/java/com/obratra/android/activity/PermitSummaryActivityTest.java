/*
 * Covers the available-permits screen opened from the permits list: its header, the authority row
 * with its nested permit rows, and the portal button that opens a web screen posting a form. A
 * Robolectric shadow replaces WebView.postUrl so the posted URL and body can be read back. The web
 * screen's client is then driven with hand-made link requests to check loading in the app and the
 * fallback for a link no app opens. A second test binds the permit adapter directly to check that
 * a reused row drops the colours of a permit with few left to use.
 */
package com.obratra.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import app.adapters.PermitListAdapter;
import app.core.SessionState;
import app.data.ApiClient;
import com.obratra.android.objects.ActivatablePermit;
import server.StubServer;
import testing.AppRun;
import testing.PermitRun;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PermitSummaryActivityTest.PostingWebView.class)
public class PermitSummaryActivityTest {
    /** Robolectric's WebView keeps no post: this one keeps the last. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * These fields are overwritten on each post, so only the latest post is kept; both are
         * null until postUrl runs.
         */
        String postedUrl;
        byte[] postData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postData = data;
        }
    }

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
    public void typeButtonListsTheAuthoritiesAndThePortalPostsAuthorityAndType() {
        HomeActivity home = PermitRun.start(server).get();
        // Row 0 of the permits list carries the button that opens the summary screen.
        AppRun.row(PermitRun.openPermits(home), 0).findViewById(R.id.buttonMyPermits).performClick();
        PermitSummaryActivity summary = PermitRun.next(PermitSummaryActivity.class).get();
        // The rows are read only after the list has an adapter, which is set once the screen has
        // its data.
        AppRun.waitUntil(() -> ((RecyclerView) summary.findViewById(R.id.permitList)).getAdapter() != null);

        assertEquals("Available permits", AppRun.texts(summary.findViewById(R.id.headerText)).get(0));
        assertEquals("Permits for Visitor parking in zone A, by the day", AppRun.texts(summary.findViewById(R.id.descriptionText)).get(0));
        View authority = AppRun.row(summary.findViewById(R.id.permitList), 0);
        // The authority row's own texts are its name and the portal button label. The nested
        // permitRecyclerView holds one row per permit type, giving its name and its two counts.
        assertEquals(List.of("Town Council Parking Services", "Portal"), AppRun.texts(authority));
        assertEquals(List.of(List.of("Visitor permit (1 day)", "20 available to use", "40 available to buy")),
                AppRun.rows(authority.findViewById(R.id.permitRecyclerView)));

        authority.findViewById(R.id.portalButton).performClick();
        ObraTraWebActivity portal = PermitRun.next(ObraTraWebActivity.class).get();
        // Shadow.extract returns the PostingWebView shadow because of the class's @Config shadows
        // entry.
        PostingWebView web = Shadow.extract(portal.findViewById(R.id.webView));
        assertEquals("https://permits.parkingservice.example/portal", web.postedUrl);
        // The body is form-encoded text that starts with the current SessionState.sessionToken, so
        // the expected value is built from that token rather than written out in full.
        assertEquals("L=" + SessionState.sessionToken + "&A=TC&P=PURCHASEACTIVATABLE&T=VIS", new String(web.postData, StandardCharsets.UTF_8));

        // A portal link is loaded once, by the app; an external one that no app opens says so.
        WebView view = portal.findViewById(R.id.webView);
        // Returning true means the app handles the link itself; for a portal link it loads the
        // link in this same WebView, as the last loaded URL shows.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, link("https://permits.parkingservice.example/portal/buy")));
        assertEquals("https://permits.parkingservice.example/portal/buy", web.getLastLoadedUrl());
        // checkActivities(true) makes Robolectric's startActivity throw when no activity resolves
        // the intent, so the mailto link finds no app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, link("mailto:permits@example.com")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog raised by the mailto link finds no app to open it, and the screen
        // then shows the page-not-available message.
        AppRun.waitUntil(() -> AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Page not available"));
    }

    /**
     * Builds a main-frame GET request with a user gesture and no headers. That is enough for
     * shouldOverrideUrlLoading, which reads the URL from it.
     */
    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void aRowRecycledFromARunningLowPermitShowsTheNextInTheUsualColours() {
        // Home is used here only as a context for the views.
        HomeActivity home = AppRun.startHome();
        // The permits are parsed with the app's own Gson, so field names map as they would in real
        // responses. Only AvailableToUse is set: 2 for the first permit and 20 for the second.
        List<ActivatablePermit> permits = List.of(ApiClient.createGson().fromJson("{\"AvailableToUse\":2}", ActivatablePermit.class),
                ApiClient.createGson().fromJson("{\"AvailableToUse\":20}", ActivatablePermit.class));
        PermitListAdapter adapter = new PermitListAdapter(permits);
        PermitListAdapter.PermitViewHolder fresh = adapter.onCreateViewHolder(new FrameLayout(home), 0);
        PermitListAdapter.PermitViewHolder recycled = adapter.onCreateViewHolder(new FrameLayout(home), 0);
        // The fresh holder shows only permit 1. The recycled holder shows permit 0 and then permit
        // 1, as a scrolled row would, so any colour left from the permit with 2 to use would show
        // as a difference.
        adapter.bindPermit(fresh, 1);
        adapter.bindPermit(recycled, 0);
        adapter.bindPermit(recycled, 1);
        for (int id : new int[]{R.id.highlightView, R.id.availableToUseText}) {
            assertEquals(colour(fresh.itemView.findViewById(id)), colour(recycled.itemView.findViewById(id)));
        }
    }

    private static int colour(View view) {
        // Text views are compared by their text colour, and other views by the colour of their
        // ColorDrawable background.
        return view instanceof TextView ? ((TextView) view).getCurrentTextColor() : ((ColorDrawable) view.getBackground()).getColor();
    }
}
