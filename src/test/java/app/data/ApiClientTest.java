package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obratra.android.io.Response.ServerSettingsResponse;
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

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private HttpServer server;

    @After
    public void tearDown() {
        System.clearProperty("obratra.api.url");
        if (server != null) server.stop(0);
    }

    @Test
    public void postsToThePropertysUrlAndHandsTheReplyToTheCallback() throws Exception {
        AtomicReference<String> path = new AtomicReference<>();
        AtomicReference<String> body = new AtomicReference<>();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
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
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("/device/api", path.get());
        assertTrue(body.get(), body.get().startsWith("T=GETSERVERSETTINGS&L="));
        assertTrue(body.get(), body.get().contains("&D={"));
        assertEquals(ApiClient.ApiResult.getServerSettings, type.get());
        ServerSettingsResponse settings = ServerSettingsResponse.fromJSONString(received.get());
        assertEquals(8, settings.passwordLength);
        assertEquals(2, settings.requiredCharTypes);
    }
}
