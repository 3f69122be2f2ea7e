/*
 * Drives the home screen's service message list under Robolectric against a local server that is
 * started fresh for each test. It covers the rows and their detail dialog, the colour each level
 * gets, the hide button and how long hiding lasts, the rebinding of a row, and a maintenance
 * reply. Each test starts the home activity and uses AppRun.waitUntil to wait for the message
 * fragment and its laid-out rows. It then clicks views and reads their visible texts. The hidden
 * alert ids are kept in a static collection shared by the process, so setUp and tearDown empty it
 * around each test.
 */
package com.obratra.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.AlertDetailDialog;
import app.dialogs.SystemMessageDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonParser;
import com.obratra.android.R;
import com.obratra.android.activity.HomeActivity;
import com.obratra.android.activity.ObraTraActivity;
import com.obratra.android.objects.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.StubServer;
import testing.AppRun;

/** Service messages: the system messages the map screen fetches, their levels, hiding, the drawer item, maintenance. */
@RunWith(RobolectricTestRunner.class)
public class ServiceMessagesTest {
    /**
     * Started fresh for each test and stopped after it. Tests that add messages or set maintenance
     * change its state before the home activity starts, because the screen fetches on start.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        // Clearing the static hidden ids stops a message hidden by an earlier test from being
        // missing here.
        Alert.getHiddenAlertIds().clear();
    }

    @After
    public void tearDown() {
        server.stop();
        Alert.getHiddenAlertIds().clear();
    }

    /** The message list the map screen added last, once its rows are laid out. */
    private static RecyclerView messageList(HomeActivity activity, int fragments) {
        // A one-element array lets the lambda hand the fragment list out, since a lambda may only
        // capture effectively final locals.
        List<Fragment>[] found = new List[1];
        AppRun.waitUntil(() -> {
            found[0] = activity.getSupportFragmentManager().getFragments();
            // Waits for exactly this many message fragments, not at least this many. After the
            // drawer returns to the map, a second fragment is added while the first is still
            // listed, so callers pass 2 in that case.
            return found[0].stream().filter(f -> f instanceof SystemMessageFragment).count() == fragments;
        });
        SystemMessageFragment last = null;
        // The manager lists added fragments in the order they were added, so the last match
        // belongs to the newest map screen.
        for (Fragment f : found[0]) if (f instanceof SystemMessageFragment) last = (SystemMessageFragment) f;
        RecyclerView list = last.getView().findViewById(R.id.recyclerView);
        // Rows are read with getChildAt, which only sees laid-out children, so this waits until
        // there is one child for each adapter item.
        AppRun.waitUntil(() -> list.getChildCount() == list.getAdapter().getItemCount());
        return list;
    }

    private static void drawer(HomeActivity activity, int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        // The condition is already true, so this idles the main looper once, which lets the
        // drawer's fragment change run.
        AppRun.waitUntil(() -> true);
    }

    private static int background(RecyclerView list, int row) {
        // Expects each row's layout to have a plain colour background; any other drawable fails
        // the cast.
        return ((ColorDrawable) list.getChildAt(row).findViewById(R.id.alertLayout).getBackground()).getColor();
    }

    @Test
    public void startShowsTheSystemMessagesThatOpenInADialogAndHide() {
        HomeActivity activity = AppRun.startHome();
        // With the server's starting data there are two messages, and each row shows its title and
        // a Read more label.
        RecyclerView list = messageList(activity, 1);
        assertEquals(Arrays.asList(Arrays.asList("Welcome", "Read more"), Arrays.asList("Roadworks on Station Road", "Read more")),
                Arrays.asList(AppRun.texts(list.getChildAt(0)), AppRun.texts(list.getChildAt(1))));

        list.getChildAt(1).findViewById(R.id.alertLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ShadowDialog keeps the most recent dialog, and that dialog must be the detail dialog and
        // still showing.
        assertTrue(dialog instanceof AlertDetailDialog && dialog.isShowing());
        assertEquals(Arrays.asList("Roadworks on Station Road", "The Station Road car park entrance is reduced to one lane until the end of the month.",
                "https://www.parking.example/roadworks", "Close"), AppRun.texts(dialog.getWindow().getDecorView()));
        dialog.findViewById(R.id.textLink).performClick();
        // Clicking the link text starts an activity whose data is the message's link, read back
        // from the shadow's queue of started intents.
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.parking.example/roadworks", link.getDataString());
        dialog.findViewById(R.id.buttonClose).performClick();
        assertFalse(dialog.isShowing());

        // After hiding, the first row yields no text, because AppRun.texts skips views that are
        // not visible.
        list.getChildAt(0).findViewById(R.id.hideButton).performClick();
        assertEquals(Collections.emptyList(), AppRun.texts(list.getChildAt(0)));

        // Choosing service updates from the drawer makes it the current fragment of
        // ObraTraActivity.
        drawer(activity, R.id.nav_service_updates);
        assertTrue(ObraTraActivity.getCurrentFragment() instanceof ServiceUpdatesFragment);
        assertEquals(Collections.emptyList(), AppRun.texts(ObraTraActivity.getCurrentFragment().getView())); // no claim beside the live messages
    }

    @Test
    public void eachLevelHasItsColourAndAnUnknownLevelShowsAsInformation() {
        // The JSON uses Gson's lenient form (unquoted names, single quotes), which
        // JsonParser.parseString accepts. This danger message cannot be hidden and lands third in
        // the list.
        server.state().addSystemMessage(JsonParser.parseString("{AlertID: 3, AlertType: 'DANGER', MessageTitle1: 'Car park closed',"
                + " MessageTitle2: '', MessageBody: 'Closed today.', AssociatedURL: '', IsHideable: false, ListOrder: 3}").getAsJsonObject());
        // The level is written in lower case. The colour check below shows it is not matched as a
        // warning, so it falls back to information.
        server.state().addSystemMessage(JsonParser.parseString("{AlertID: 4, AlertType: 'warning', MessageTitle1: 'Lower case',"
                + " MessageTitle2: '', MessageBody: '', AssociatedURL: '', IsHideable: true, ListOrder: 4}").getAsJsonObject());
        HomeActivity activity = AppRun.startHome();
        RecyclerView list = messageList(activity, 1);

        int info = activity.getColor(R.color.colorInformation);
        int warning = activity.getColor(R.color.colorWarning);
        int danger = activity.getColor(R.color.colorDanger);
        // Rows 0 and 1 are the starting messages, coloured information and then warning. Rows 2
        // and 3 are the added danger message and the lower-case one.
        assertEquals(Arrays.asList(info, warning, danger, info),
                Arrays.asList(background(list, 0), background(list, 1), background(list, 2), background(list, 3)));
        // Only hideable messages have the hide button.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.hideButton).getVisibility());
        // The lower-case message has IsHideable true, so its row keeps the button.
        assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.hideButton).getVisibility());

        list.getChildAt(2).findViewById(R.id.alertLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog title takes the colour of the message's level, which here is danger.
        assertEquals(danger, ((TextView) dialog.findViewById(R.id.textTitle)).getCurrentTextColor());
        // The empty second title and empty link give no text, so only the title, the body and
        // Close are read.
        assertEquals(Arrays.asList("Car park closed", "Closed today.", "Close"), AppRun.texts(dialog.getWindow().getDecorView()));
    }

    @Test
    public void aHiddenMessageStaysHiddenWhenTheMapFetchesTheMessagesAgain() {
        HomeActivity activity = AppRun.startHome();
        // Hides the first message from the first fetch.
        messageList(activity, 1).getChildAt(0).findViewById(R.id.hideButton).performClick();

        // Going to service updates and back to locations makes the map screen fetch the messages
        // again into a second message fragment.
        drawer(activity, R.id.nav_service_updates);
        drawer(activity, R.id.nav_locations);
        RecyclerView list = messageList(activity, 2);
        // The first row of the new fetch is still hidden, because the hidden id lives on after the
        // first fragment.
        assertEquals(Collections.emptyList(), AppRun.texts(list.getChildAt(0)));
        assertEquals(Arrays.asList("Roadworks on Station Road", "Read more"), AppRun.texts(list.getChildAt(1)));
    }

    @Test
    public void aRowRecycledFromAHiddenMessageShowsItsNextMessage() {
        HomeActivity activity = AppRun.startHome();
        RecyclerView list = messageList(activity, 1);
        list.getChildAt(0).findViewById(R.id.hideButton).performClick();
        // Binding the hidden row's holder to another position imitates recycling. The binding has
        // to restore the visibility that hiding removed, or the next message would show no text
        // either.
        RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(0));
        list.getAdapter().bindViewHolder(holder, 1);
        assertEquals(Arrays.asList("Roadworks on Station Road", "Read more"), AppRun.texts(holder.itemView));
    }

    @Test
    public void aMaintenanceReplyShowsTheSystemMessageDialogInsteadOfTheResult() {
        server.state().setMaintenance("Planned maintenance", "The service is back at 06:00.");
        HomeActivity activity = AppRun.startHome();
        // Waits until at least two dialogs have been shown before inspecting the latest one.
        AppRun.waitUntil(() -> ShadowDialog.getShownDialogs().size() >= 2);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SystemMessageDialog);
        assertEquals(Arrays.asList("Planned maintenance", "The service is back at 06:00.", "Close"), AppRun.texts(dialog.getWindow().getDecorView()));
        // Neither the locations nor the messages the screen asked for are shown.
        assertEquals(0, AppRun.rows(AppRun.locationList(activity)).size());
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof SystemMessageFragment));
        dialog.findViewById(R.id.btnClose).performClick();
        assertFalse(dialog.isShowing());
        // Every dialog shown during the start must be the maintenance dialog, so no other dialog
        // appeared alongside it.
        assertTrue(ShadowDialog.getShownDialogs().stream().allMatch(d -> d instanceof SystemMessageDialog));
    }
}
