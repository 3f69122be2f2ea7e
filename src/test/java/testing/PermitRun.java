package testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.core.LocationHelper;
import app.core.SessionState;
import app.data.ApiClient;
import com.google.android.material.navigation.NavigationView;
import com.obratra.android.R;
import com.obratra.android.activity.HomeActivity;
import com.obratra.android.io.Request.ActivateVisitorRequest;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import server.StubServer;

/** Test host for the permit jobs: the start logged in, the permits screen and its cards. */
public final class PermitRun {
    private PermitRun() {
    }

    /** AppRun.startHome logged in by token (notifications allowed), keeping the controller to pause and resume it. */
    public static ActivityController<HomeActivity> start(StubServer server) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AppRun.loggedIn(server);
        AppRun.placeDevice(LocationHelper.DEFAULT_LOCATION.latitude, LocationHelper.DEFAULT_LOCATION.longitude);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        AppRun.waitUntil(() -> SessionState.loginResponse != null);
        return home;
    }

    /** The drawer's permits item; returns the permits list once it shows cards. */
    public static RecyclerView openPermits(HomeActivity home) {
        NavigationView drawer = home.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_permits, 0);
        return permits(home);
    }

    public static RecyclerView permits(Activity home) {
        AppRun.waitUntil(() -> {
            RecyclerView list = home.findViewById(R.id.fragment_permit_display_list);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        return home.findViewById(R.id.fragment_permit_display_list);
    }

    /** The list inside card i of the permits list: visitor permits of a visitor type, or a standard type's permits. */
    public static RecyclerView inner(RecyclerView permits, int i) {
        View card = AppRun.row(permits, i);
        RecyclerView visitors = card.findViewById(R.id.recyclerPermitList);
        return visitors != null ? visitors : card.findViewById(R.id.recyclerItemList);
    }

    /** The activity the app started next, built and resumed. */
    public static <T extends Activity> ActivityController<T> next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(type.getName())) throw new AssertionError("started " + intent);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** A visitor permit of the stand-in's allowance, activated for the logged-in account (as from another device). */
    public static void activateVisitor(int days, String vrm) {
        ActivateVisitorRequest request = new ActivateVisitorRequest();
        request.permitTypeID = 21;
        request.permitDurationID = 31;
        request.durationCount = days;
        request.VRM = vrm;
        request.startDate = -1;
        String[] reply = new String[1];
        new ApiClient().activateVisitor(RuntimeEnvironment.getApplication(), request.toString(), null, new ApiClient.ApiCallback() {
            public void errorHappened(String error, ApiClient.ApiResult type) { reply[0] = error; }

            public void receivedResult(String response, ApiClient.ApiResult type) { reply[0] = response; }
        });
        AppRun.waitUntil(() -> reply[0] != null);
        if (!reply[0].contains("\"SUCCESS\"")) throw new AssertionError(reply[0]);
    }

    /** Pulls the list down under the layout, as a finger would. */
    public static void pull(SwipeRefreshLayout layout) throws Exception {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 0, 0));
        for (int y = 20; y <= 1000; y += 20) layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, 1000, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric runs the spinner's animation but never calls its View.onAnimationEnd, where the layout
        // tells its refresh listener: do that part of the device's drawing here.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child.getClass().getSimpleName().equals("CircleImageView")) {
                java.lang.reflect.Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(child);
            }
        }
    }
}
