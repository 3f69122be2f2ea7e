package testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.core.FingerprintGate;
import app.core.LocationHelper;
import app.core.Prefs;
import app.core.SessionState;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.obratra.android.R;
import com.obratra.android.activity.HomeActivity;
import com.obratra.android.activity.ObraTraActivity;
import com.obratra.android.fragment.LocationDisplayFragment;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreProvider;
import server.StubServer;

/** Test host: a fresh server stand-in for the app to talk to, and waits for the app's background work. */
public final class AppRun {
    public static final String LOGIN = "sam.taylor@example.com";
    public static final String PASSWORD = "Parking#2024";

    private AppRun() {
    }

    /** The host's part: the device's key store stand-in, a fresh server stand-in that ApiClient is pointed at, and no session (as in a fresh process). */
    public static StubServer startServer() throws IOException {
        settle();
        AndroidKeyStoreProvider.install();
        StubServer server = StubServer.start(0);
        System.setProperty("obratra.api.url", server.url());
        SessionState.loginResponse = null;
        SessionState.sessionToken = "";
        SessionState.customerName = "";
        SessionState.customerCode = "";
        ObraTraActivity.clearCurrentFragment();
        FingerprintGate.lockCallback = null;
        forgetActivities();
        return server;
    }

    /**
     * A fresh process has nothing in flight: what an earlier test left running (its map's refresh timer, its requests) ends
     * first, and the answers that it posted are dropped rather than handled here (a stale token or dialog would land in this test).
     */
    private static void settle() {
        try {
            Thread.sleep(LocationDisplayFragment.TIMER_REFRESH_NEAR + 100);
            requestsEnded();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        ShadowPausedLooper.resetLoopers();
    }

    /** Whether the requests that the app has sent so far have ended (within a minute): they run one after another on AsyncTask's serial executor. */
    private static boolean requestsEnded() throws InterruptedException {
        CountDownLatch requestsDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(requestsDone::countDown);
        return requestsDone.await(60, TimeUnit.SECONDS);
    }

    /** Lets the requests that the app has sent so far end, and handles their answers on the main looper. */
    public static void finishRequests() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            if (!requestsEnded()) throw new AssertionError("the app's requests did not end");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A fresh process holds no activities: AppCompat would apply a night-mode or language change to the earlier tests' ones too,
     * and a snackbar that an earlier test left showing would keep the next one queued until its own slide-out ends.
     */
    private static void forgetActivities() {
        try {
            Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            ((Collection<?>) delegates.get(null)).clear();
            Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
            snackbars.setAccessible(true);
            snackbars.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The host's part of a device: location permission granted and a last known fix at the given place. */
    public static void placeDevice(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Keeps a login token of the stand-in's account, as a previous login would have, so the start logs in by token. */
    public static void loggedIn(StubServer server) {
        Prefs.putStringPreference(RuntimeEnvironment.getApplication(), Prefs.PREFERENCE_LOGIN_TOKEN, server.loginToken(LOGIN));
    }

    /** Starts the launcher activity as a user would, on a device at the app's default position. */
    public static HomeActivity startHome() {
        placeDevice(LocationHelper.DEFAULT_LOCATION.latitude, LocationHelper.DEFAULT_LOCATION.longitude);
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** The map screen's slide-up list of locations (null until the app has made it). */
    public static RecyclerView locationList(HomeActivity activity) {
        return activity.findViewById(R.id.location_recycler_view);
    }

    /** The texts of each row of a list, bound by its adapter. */
    public static List<List<String>> rows(RecyclerView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) rows.add(texts(row(list, i)));
        return rows;
    }

    /** Row i of a list, created and bound by its adapter (with its click listeners). */
    @SuppressWarnings("unchecked")
    public static View row(RecyclerView list, int i) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    /** The map screen's first row → its details, once their answer (the tariff board) has come → the start-stay button. */
    public static void startStayFromFirstRow(HomeActivity home) {
        waitUntil(() -> locationList(home) != null && !rows(locationList(home)).isEmpty());
        row(locationList(home), 0).performClick();
        // None of the details' requests is left in flight under the pay screen, as for a user who reads them first.
        waitUntil(() -> home.findViewById(R.id.scrollView) != null
                && texts(home.findViewById(R.id.scrollView)).stream().anyMatch(t -> t.contains("£")));
        home.findViewById(R.id.createStay).performClick();
    }

    /** The (stand-in) map of the map screen. */
    public static GoogleMap map(HomeActivity activity) {
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
        SupportMapFragment mapFragment = (SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(m -> map[0] = m);
        return map[0];
    }

    /** Runs the main looper (and so the results of the app's requests) until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // What the app showed instead, to tell why.
        Dialog dialog = ShadowDialog.getLatestDialog();
        throw new AssertionError("timed out waiting for the app; last toast: " + ShadowToast.getTextOfLatestToast()
                + "; last dialog: " + (dialog == null ? null : dialog.getClass().getSimpleName() + (dialog.isShowing() ? " " : " (closed) ") + texts(dialog.getWindow().getDecorView())));
    }

    /** A showing dialog says it (the map screen underneath may show its own retry dialog over the one looked for). */
    public static boolean dialogSays(String message) {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && texts(d.getWindow().getDecorView()).stream().anyMatch(message::equalsIgnoreCase));
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
