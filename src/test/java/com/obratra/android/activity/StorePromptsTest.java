/*
 * Exercises three store prompts: the update dialog shown when home starts and UpdateChecker
 * reports an update, the rating counter that reaches five on a created stay, and the install
 * button an instant app shows in the drawer. Update results are injected through the static
 * UpdateChecker.setResult, so tearDown clears it as well as stopping the server, and a later test
 * does not start with an update already set.
 */
package com.obratra.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.core.Prefs;
import com.obratra.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;
import testing.AppRun;
import update.UpdateChecker;
import update.UpdateResult;

/** The store prompts: update (ObraTraActivity.checkUpdate), rating (RatingPrompt + review flow), install (instant app). */
@RunWith(RobolectricTestRunner.class)
public class StorePromptsTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        UpdateChecker.setResult(null);
        server.stop();
    }

    @Test
    public void theUpdateDialogShowsOnlyWithAnUpdateAndItsConfirmOpensTheStoreListing() {
        HomeActivity activity = AppRun.startHome();
        AppRun.waitUntil(() -> true);
        // With no result set there is no update, so no alert dialog has appeared.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The first home is finished so that the next start is a fresh launch that checks for an
        // update again.
        activity.finish();

        UpdateChecker.setResult(new UpdateResult(2));
        activity = AppRun.startHome();
        // With a result injected, the next home start shows the update dialog once its check has
        // run.
        AppRun.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_warning_update_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil(() -> true);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The positive button opens the store's listing for the app's own package through a market
        // URI.
        assertEquals("market://details?id=com.obratra.android", store.getDataString());
    }

    @Test
    public void theFifthStayCreatedRunsTheReviewFlow() {
        // Four stays created before: this one is the fifth.
        Prefs.putIntPreference(RuntimeEnvironment.getApplication(), Prefs.PREFERENCE_RATING_CHECK_COUNT, 4);
        HomeActivity activity = AppRun.startHome();
        // The location list fills asynchronously, so row 0 can be clicked only once the list has
        // children.
        AppRun.waitUntil(() -> AppRun.locationList(activity) != null && AppRun.locationList(activity).getChildCount() > 0);
        RecyclerView list = AppRun.locationList(activity);
        list.getChildAt(0).performClick();
        AppRun.waitUntil(() -> activity.findViewById(R.id.createStay) != null && activity.findViewById(R.id.createStay).isShown());
        activity.findViewById(R.id.createStay).performClick();

        // Robolectric records the pay-stay launch, and the test answers it with RESULT_OK and a
        // RESULT_PAY_STAY_CREATE extra.
        ShadowActivity.IntentForResult payStay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PayStayCreateActivity.class.getName(), payStay.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(payStay.intent, Activity.RESULT_OK, new Intent().putExtra("RESULT_PAY_STAY_CREATE", 1));
        AppRun.waitUntil(() -> true);

        // The stored counter moved from 4 to 5 on this created stay.
        assertEquals(5, Prefs.getIntPreference(activity, Prefs.PREFERENCE_RATING_CHECK_COUNT, 0));
        // The review flow completes without a dialog of the app's own.
        assertNull(ShadowDialog.getLatestDialog());
        // After the review flow, home still shows the location details fragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof com.obratra.android.fragment.LocationDisplayFragment);
    }

    @Test
    public void anInstantAppOffersTheInstallPromptInTheDrawer() {
        // Setting PRIVATE_FLAG_INSTANT on the package's stored info, before home starts, makes the
        // app treat itself as an instant app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.obratra.android")
                .applicationInfo.privateFlags |= ApplicationInfo.PRIVATE_FLAG_INSTANT;
        HomeActivity activity = AppRun.startHome();
        View install = activity.findViewById(R.id.installButton);
        assertEquals(View.VISIBLE, install.getVisibility());

        install.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The install is started for a result under REQUEST_FULL_INSTALL, with a MAIN intent in
        // the default category aimed at the app's own package.
        assertEquals(ObraTraActivity.REQUEST_FULL_INSTALL, started.requestCode);
        assertEquals(Intent.ACTION_MAIN, started.intent.getAction());
        assertTrue(started.intent.hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals("com.obratra.android", started.intent.getPackage());
    }
}
