/*
 * Stand-in for the app's server (stubs/): a small working replacement of the pay-by-phone parking
 * server that app.data.ApiClient talks to, which can't be had here. Plain Java 17 on the JDK's
 * com.sun.net.httpserver with Gson; it answers every command of PROTOCOL.md from in-memory state
 * (State, seeded from data.json beside this class) and computes what the app asks (Api, Pricing).
 *
 * It listens on loopback (127.0.0.1) only.
 *   From a shell:  java -cp <classes>:<gson jar>:stubs server.StubServer [port]   (0 or none = any free port)
 *   From tests:    StubServer s = StubServer.start(0); ... s.url() ... s.stop();
 * url() is "http://127.0.0.1:PORT/". The API answers a POST to any path (so the app's URL may be
 * url() or url() + "device/ConsumerSmartPhone.aspx"), except the 3-D Secure pages /threeds-acs and
 * /threeds-complete (see ThreeDS). Tests reach the state in-process through state(), e.g.
 * state().setMaintenance(title, body) for SYSTEM_MAINTENANCE replies.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class StubServer {
    private final HttpServer http;
    private final State state;
    private final Api api;

    private StubServer(HttpServer http, State state) {
        this.http = http;
        this.state = state;
        this.api = new Api(state);
    }

    /** Starts a server with fresh state on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        StubServer server = new StubServer(http, new State());
        http.createContext("/", server::handle);
        http.start();
        server.state.baseUrl = "http://127.0.0.1:" + server.port();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The in-memory state, for tests (accounts, tokens, maintenance message, clock). */
    public State state() {
        return state;
    }

    /** Every command then replies SYSTEM_MAINTENANCE with this message, until cleared. */
    public void setMaintenanceMessage(String title, String body) {
        state.setMaintenance(title, body);
    }

    public void clearMaintenanceMessage() {
        state.clearMaintenance();
    }

    /** A fresh login token of the account with this login name, as a login would give it. */
    public String loginToken(String loginName) {
        return state.issueToken(loginName);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String body = text(exchange.getRequestBody().readAllBytes());
            String reply, type;
            if (ThreeDS.isPage(path)) {
                Map<String, String> form = Wire.form(exchange.getRequestURI().getRawQuery());
                form.putAll(Wire.form(body));
                synchronized (state) {
                    reply = ThreeDS.page(state, path, form);
                }
                type = "text/html; charset=utf-8";
            } else {
                synchronized (state) {
                    reply = api.handle(body);
                }
                type = "application/json; charset=utf-8";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** The body as UTF-8 (curl) or, failing that, as the single bytes the app's writeBytes sends. */
    private static String text(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : 0;
        StubServer server = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in server listening on " + server.url() + " (port " + server.port() + ")");
    }
}
