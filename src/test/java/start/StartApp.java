package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.obratra.android.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import server.StubServer;
import testing.AppRun;

/**
 * The start command (README): the server stand-in on a loopback port, ApiClient pointed at it, and the
 * manifest's launcher HomeActivity built and resumed under Robolectric on a device at the default position.
 * Prints what the first screen shows and writes it as target/start-screen.png.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = AppRun.startServer();
        System.out.println("Server stand-in: " + server.url());
        try {
            HomeActivity activity = AppRun.startHome();
            AppRun.waitUntil(() -> AppRun.locationList(activity) != null && !AppRun.rows(AppRun.locationList(activity)).isEmpty());
            GoogleMap map = AppRun.map(activity);
            AppRun.waitUntil(() -> map.getMarkers().stream().anyMatch(Marker::isVisible));

            View screen = activity.getWindow().getDecorView();
            System.out.println("Screen: " + AppRun.texts(screen));
            System.out.println("Locations in the slide-up list:");
            for (List<String> row : AppRun.rows(AppRun.locationList(activity))) System.out.println("  " + row);
            System.out.println("Pins on the map (camera " + map.getCameraPosition() + "):");
            for (Marker marker : map.getMarkers()) if (marker.isVisible()) System.out.println("  " + marker);

            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen picture: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
