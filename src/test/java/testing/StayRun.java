package testing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obratra.android.io.Request.PayStayCreateRequest;
import com.obratra.android.objects.PaymentMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import server.StubServer;

/** Active-stay tests: stays the stand-in holds, made by a CREATEPAYSTAY post on account as the pay screen sends it. */
public final class StayRun {
    private StayRun() {
    }

    /** A stay of the stand-in's account starting now (EV charger 0 = none): the reply's StayItem. */
    public static JsonObject createStay(StubServer server, int locationId, int tariffId, int vehicleId, int evChargerId) throws IOException {
        PayStayCreateRequest request = new PayStayCreateRequest();
        request.locationID = locationId;
        request.tariffID = tariffId;
        request.multiplier = 1;
        request.vehicleID = vehicleId;
        request.EVChargerID = evChargerId;
        return post(server, "CREATEPAYSTAY", request, server.loginToken(AppRun.LOGIN)).getAsJsonObject("StayItem");
    }

    /** A stay paid by card without an account, as a casual user pays: the new casual account's login token. */
    public static String createCasualStay(StubServer server, int locationId, int tariffId, String vrm) throws IOException {
        PayStayCreateRequest request = new PayStayCreateRequest();
        request.locationID = locationId;
        request.tariffID = tariffId;
        request.multiplier = 1;
        request.VRM = vrm;
        request.paymentMethod = new PaymentMethod();
        request.paymentMethod.cardNumber = "5555000000004448";
        request.paymentMethod.cvv = "123";
        request.paymentMethod.validTo = "01" + (java.time.Year.now().getValue() % 100 + 2);
        return post(server, "CREATEPAYSTAYCASUALWITHPAYMENTMETHOD", request, "").get("LoginToken").getAsString();
    }

    private static JsonObject post(StubServer server, String command, PayStayCreateRequest request, String token) throws IOException {
        String body = "T=" + command + "&J=" + request + "&L=" + URLEncoder.encode(token, StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url()).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            JsonObject reply = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!reply.get("Result").getAsString().equals("SUCCESS")) throw new IOException(reply.toString());
            return reply;
        }
    }

    /** A stay time of the wire (device-local) as the cards show it. */
    public static String shown(JsonObject stay, String key, int plusMinutes) {
        return java.time.LocalDateTime.parse(stay.get(key).getAsString()).plusMinutes(plusMinutes)
                .format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yy - HH:mm"));
    }
}
