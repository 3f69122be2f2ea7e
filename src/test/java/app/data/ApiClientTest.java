/*
 * Robolectric tests of ApiClient against a local JDK HttpServer on a free loopback port, whose
 * address the app reads from the obratra.api.url system property. They check the request path and
 * form body, and that a reply reaches receivedResult with its ApiResult type. They also check that
 * a login without progress still sends the session token and keeps the progress view hidden, and
 * that an HTTP 500 without a body reaches errorHappened. A last test uses the stub server to check
 * that MerchantLoader hands loaded locations to its callback. tearDown clears the property and the
 * session token and stops any server, so later tests start without them.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import app.core.SessionState;

import com.obratra.android.io.Response.ServerSettingsResponse;
import com.obratra.android.objects.Location;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;
import testing.AppRun;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * One per test; it stays null in the test that uses the stub server instead.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        System.clearProperty("obratra.api.url");
        SessionState.sessionToken = "";
        // The null check covers the test that creates no HttpServer.
        if (server != null) server.stop(0);
    }

    @Test
    public void postsToThePropertysUrlAndHandsTheReplyToTheCallback() throws Exception {
        AtomicReference<String> path = new AtomicReference<>();
        AtomicReference<String> body = new AtomicReference<>();
        // Port 0 lets the system pick a free port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The handler records the path and body for the asserts below.
            path.set(exchange.getRequestURI().getPath());
            body.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "{\"Result\":\"SUCCESS\",\"PasswordLength\":8,\"SymbolsRegEx\":\"[!@#]\",\"RequiredCharTypes\":2}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // The base URL carries the /device/api path, which must come back unchanged as the request
        // path.
        System.setProperty("obratra.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/device/api");

        AtomicReference<String> received = new AtomicReference<>();
        AtomicReference<ApiClient.ApiResult> type = new AtomicReference<>();
        new ApiClient().getServerSettings(RuntimeEnvironment.getApplication(), null, new ApiClient.ApiCallback() {
            @Override
            public void errorHappened(String errorMessage, ApiClient.ApiResult responseType) {
                received.set("error: " + errorMessage);
            }

            @Override
            public void receivedResult(String response, ApiClient.ApiResult responseType) {
                type.set(responseType);
                received.set(response);
            }
        });

        // The request runs on AsyncTask's background executor; its result is posted to the main looper.
        for (int i = 0; i < 200 && received.get() == null; i++) {
            // Polls up to 200 times by 50 ms (10 seconds), idling the main looper each round so
            // the posted result is delivered.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("/device/api", path.get());
        // The body is form-encoded: T names the call, L follows it, and D carries a JSON object.
        assertTrue(body.get(), body.get().startsWith("T=GETSERVERSETTINGS&L="));
        assertTrue(body.get(), body.get().contains("&D={"));
        // The callback receives the ApiResult type that names the call.
        assertEquals(ApiClient.ApiResult.getServerSettings, type.get());
        ServerSettingsResponse settings = ServerSettingsResponse.fromJSONString(received.get());
        // The reply parses back into the settings the server sent.
        assertEquals(8, settings.passwordLength);
        assertEquals(2, settings.requiredCharTypes);
    }

    /** A server of its own that answers every post with this status and body (none for null), and keeps the last body posted. */
    private AtomicReference<String> serve(int status, String reply) throws Exception {
        AtomicReference<String> body = new AtomicReference<>();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            body.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 tells HttpExchange to send no response body.
            exchange.sendResponseHeaders(status, reply == null ? -1 : reply.length());
            if (reply != null) exchange.getResponseBody().write(reply.getBytes(StandardCharsets.UTF_8));
            // Closing the exchange ends the response.
            exchange.close();
        });
        server.start();
        System.setProperty("obratra.api.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return body;
    }

    /** A callback that keeps the reply, or "error: " and the error. */
    private static ApiClient.ApiCallback keep(AtomicReference<String> received) {
        return new ApiClient.ApiCallback() {
            @Override
            public void errorHappened(String errorMessage, ApiClient.ApiResult responseType) {
                received.set("error: " + errorMessage);
            }

            @Override
            public void receivedResult(String response, ApiClient.ApiResult responseType) {
                received.set(response);
            }
        };
    }

    @Test
    public void aLoginWithoutProgressStillSendsTheSessionTokenAndShowsNoProgress() throws Exception {
        AtomicReference<String> body = serve(200, "{\"Result\":\"SUCCESS\",\"LoginResult\":\"SUCCESS\"}");
        // The login must send this token even though no progress is shown.
        SessionState.sessionToken = "token-1";
        View progress = new View(RuntimeEnvironment.getApplication());
        progress.setVisibility(View.GONE);
        AtomicReference<String> received = new AtomicReference<>();
        new ApiClient().attemptLoginWithProgress(RuntimeEnvironment.getApplication(), progress, keep(received), false);
        // Checked right after the call, before any reply, so the view must never have been shown.
        assertEquals(View.GONE, progress.getVisibility());
        AppRun.waitUntil(() -> received.get() != null);
        // The token is sent as the L field, between ampersands.
        assertTrue(body.get(), body.get().contains("&L=token-1&"));
    }

    @Test
    public void aServerErrorWithoutABodyReachesTheErrorCallback() throws Exception {
        // A 500 status with no body.
        serve(500, null);
        AtomicReference<String> received = new AtomicReference<>();
        new ApiClient().getServerSettings(RuntimeEnvironment.getApplication(), null, keep(received));
        AppRun.waitUntil(() -> received.get() != null);
        assertTrue(received.get(), received.get().startsWith("error: "));
    }

    @Test
    public void locationsLoadedFromTheServerReachTheCaller() throws Exception {
        // This test runs against the stub server rather than its own HttpServer.
        StubServer stub = AppRun.startServer();
        try {
            AtomicReference<Location[]> loaded = new AtomicReference<>();
            // The cast makes the lambda a LocationsCallback, which receives the locations, the
            // active stay ids and the tag.
            MerchantLoader.loadData(RuntimeEnvironment.getApplication(), (MerchantLoader.LocationsCallback) (locations, activeStayIds, tag) -> loaded.set(locations),
                    MerchantLoader.MerchantDataType.Locations, "all");
            AppRun.waitUntil(() -> loaded.get() != null);
            assertTrue(loaded.get().length > 0);
        } finally {
            stub.stop();
        }
    }
}
