/*
 * Stand-in for the app's server (see StubServer): its state, in memory only.
 *
 * Seeded from data.json (read from the class path, beside this class): locations with tariffs and
 * EV chargers, templates, permit types, system messages, marked cards and one full account. Accounts,
 * login tokens, vehicles, cards, stays, permits, EV sessions, receipts and 3-D Secure challenges live
 * here while the server runs. Tests reach it in-process through StubServer.state(); every public
 * method here locks the state, as the request handler does.
 */
package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static server.Wire.*;

public final class State {

    public static final class Account {
        int memberId;
        String login = "";
        String password = "";
        String tempPassword;          // set by FORGOTTENPIN; logging in with it asks for a new password
        boolean casual;
        String forename = "", surname = "", email = "", phone = "";
        final List<Vehicle> vehicles = new ArrayList<>();
        Card card;                    // the default payment method
        final List<Stay> stays = new ArrayList<>();            // pay-stays and permits
        final List<Allowance> allowances = new ArrayList<>();  // visitor permit allowances
        final LinkedList<Integer> recent = new LinkedList<>(); // recent location ids, newest first
        final LinkedList<String> recentVisitors = new LinkedList<>();
        final List<Invoice> invoices = new ArrayList<>();

        public String login() { return login; }
        public String password() { return password; }
        public String tempPassword() { return tempPassword; }
        public boolean casual() { return casual; }
        public String email() { return email; }

        Vehicle vehicle(int id) {
            for (Vehicle v : vehicles) if (v.id == id) return v;
            return null;
        }

        Stay stay(int id) {
            for (Stay s : stays) if (s.id == id && !s.cancelled) return s;
            return null;
        }

        Vehicle vehicleByVrm(String vrm) {
            for (Vehicle v : vehicles) if (v.vrm.equals(vrm)) return v;
            return null;
        }
    }

    static final class Vehicle {
        int id;
        String vrm = "", make = "", model = "", colour = "";
        boolean disabled;

        /** Colour, make and model; "" when none is known (the app shows the VRM beside it, and nothing for ""). */
        String description() {
            return String.join(" ", List.of(colour, make, model).stream().filter(s -> !s.isBlank()).toList()).trim();
        }
    }

    static final class Card {
        String number = "", validTo = "", name = "";
        List<String> merchants = new ArrayList<>();

        String masked() {
            return "*".repeat(Math.max(0, number.length() - 4)) + number.substring(Math.max(0, number.length() - 4));
        }
    }

    static final class Stay {
        int id, locationId;
        String vrm = "", code = "", tariff = "";
        Vehicle vehicle;
        Instant begin, end;
        BigDecimal total = BigDecimal.ZERO;
        boolean cancelled;
        Ev ev;
        // permits
        boolean permit, canEditVrms, canCancel;
        String typeCode = "", activeVrm = "";
        List<String> vrms = new ArrayList<>();
        int minVehicles = 1, maxVehicles = 1, cancelThreshold = 5, units;
        Allowance allowance;
    }

    static final class Ev {
        int id, chargerId, polls;
        String status = "PENDING";   // PENDING, CHARGING, COMPLETED, FAILED
    }

    static final class Allowance {
        JsonObject def;
        int available;
    }

    static final class Invoice {
        int id, stayId;
        String number = "", type = "";
        Instant at;
        BigDecimal total = BigDecimal.ZERO, refund = BigDecimal.ZERO;
        final List<String> lines = new ArrayList<>();
    }

    static final class Challenge {
        String md, paymentId, hash, sessionData, cres, cardNumber, amount, returnUrl;
        boolean approved, used;
    }

    final JsonObject data;
    final Map<Integer, JsonObject> locations = new java.util.LinkedHashMap<>();
    final Map<Integer, String> chargerStatus = new HashMap<>();
    final List<Account> accounts = new ArrayList<>();
    final Map<String, Account> tokens = new HashMap<>();
    final Map<String, Challenge> challenges = new HashMap<>();
    final Map<String, String> doneRequests = new HashMap<>();   // RequestToken -> successful reply
    final List<JsonObject> messages = new ArrayList<>();
    final Instant started = Instant.now();
    String baseUrl = "http://127.0.0.1";
    private String[] maintenance;  // {title, body} while in maintenance
    private Duration clockOffset = Duration.ZERO;
    private int nextId = 20000;
    private final SecureRandom random = new SecureRandom();

    State() {
        data = load();
        for (JsonObject loc : objs(data, "Locations")) {
            locations.put(num(loc, "LocationID"), loc);
            for (JsonObject ch : objs(loc, "EVChargers")) chargerStatus.put(num(ch, "EVChargerID"), str(ch, "ChargerStatus"));
        }
        messages.addAll(objs(data, "SystemMessages"));
        for (JsonObject a : objs(data, "Accounts")) seed(a);
    }

    private static JsonObject load() {
        InputStream in = State.class.getResourceAsStream("data.json");
        if (in == null) throw new IllegalStateException("server/data.json is not on the class path");
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void seed(JsonObject d) {
        Account a = new Account();
        a.memberId = num(d, "MemberID");
        a.login = str(d, "LoginName");
        a.password = str(d, "Password");
        a.forename = str(d, "Forename");
        a.surname = str(d, "Surname");
        a.email = str(d, "Email");
        a.phone = str(d, "MemberNumber");
        for (JsonObject v : objs(d, "Vehicles")) {
            Vehicle x = new Vehicle();
            x.id = num(v, "VehicleID");
            x.vrm = str(v, "VRM");
            x.make = str(v, "VehicleMake");
            x.model = str(v, "VehicleModel");
            x.colour = str(v, "VehicleColour");
            a.vehicles.add(x);
        }
        JsonObject c = obj(d, "DefaultCard");
        if (c != null) {
            a.card = new Card();
            a.card.number = str(c, "CardNumber");
            a.card.validTo = str(c, "ValidTo");
            a.card.name = str(c, "NameOnCard");
        }
        for (String id : strs(d, "RecentLocationIDs")) a.recent.add(Integer.parseInt(id));
        a.recentVisitors.addAll(strs(d, "RecentVisitorVehicles"));
        LocalDate today = LocalDate.now();
        ZoneId zone = ZoneId.systemDefault();
        for (JsonObject p : objs(d, "Permits")) {
            Stay s = new Stay();
            s.id = num(p, "StayID");
            s.permit = true;
            s.typeCode = str(p, "TypeCode");
            s.vrms.addAll(strs(p, "Vehicles"));
            s.activeVrm = str(p, "ActiveVehicle");
            s.minVehicles = num(p, "MinimumVehicles");
            s.maxVehicles = num(p, "MaximumVehicles");
            s.canEditVrms = true;
            s.begin = today.minusDays(num(p, "StartDaysAgo")).atStartOfDay(zone).toInstant();
            s.end = today.plusDays(num(p, "EndDaysAhead")).atStartOfDay(zone).toInstant();
            s.total = money(p, "Price");
            s.code = s.typeCode + "-" + s.id;
            s.tariff = "Annual permit";
            a.stays.add(s);
        }
        for (JsonObject al : objs(d, "VisitorAllowances")) {
            Allowance x = new Allowance();
            x.def = al;
            x.available = num(al, "AvailableToUse");
            a.allowances.add(x);
        }
        for (JsonObject p : objs(d, "PastPayments")) {
            Invoice inv = new Invoice();
            inv.id = id();
            inv.number = "R" + inv.id;
            inv.type = "PAYSTAY";
            inv.at = started.minus(Duration.ofDays(num(p, "DaysAgo")));
            inv.total = money(p, "Amount");
            JsonObject loc = locations.get(num(p, "LocationID"));
            inv.lines.add("Location: " + str(loc, "LocationCode") + " " + str(loc, "LocationName"));
            inv.lines.add("Vehicle: " + str(p, "VRM"));
            inv.lines.add("Duration: " + Pricing.durationText(num(p, "Minutes")));
            inv.lines.add("Amount paid: " + pounds(inv.total));
            a.invoices.add(inv);
        }
        accounts.add(a);
    }

    // ---- used by the command handlers (the handler holds the lock) ----

    Instant now() { return Instant.now().plus(clockOffset); }

    int id() { return nextId++; }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    String newToken(Account a) {
        String t = randomHex(16);
        tokens.put(t, a);
        return t;
    }

    Account byToken(String token) { return token == null ? null : tokens.get(token); }

    Account byLogin(String login) {
        for (Account a : accounts) if (!a.casual && a.login.equalsIgnoreCase(login.trim())) return a;
        return null;
    }

    JsonObject location(int id) { return locations.get(id); }

    JsonObject locationByCode(String code) {
        for (JsonObject l : locations.values()) if (str(l, "LocationCode").equalsIgnoreCase(code.trim())) return l;
        return null;
    }

    JsonObject charger(JsonObject loc, int id) {
        for (JsonObject ch : objs(loc, "EVChargers")) if (num(ch, "EVChargerID") == id) return ch;
        return null;
    }

    JsonObject cardMark(String number) {
        for (JsonObject c : objs(data, "Cards")) if (str(c, "Number").equals(number)) return c;
        return new JsonObject();
    }

    JsonObject block(String vrm) {
        for (JsonObject b : objs(data, "VehicleBlocks")) if (str(b, "VRM").equalsIgnoreCase(vrm)) return b;
        return null;
    }

    JsonObject template(int id) {
        for (JsonObject t : objs(data, "Templates")) if (num(t, "TemplateID") == id) return t;
        return null;
    }

    JsonObject permitType(String code) {
        for (JsonObject t : objs(data, "PermitTypes")) if (str(t, "TypeCode").equals(code)) return t;
        return new JsonObject();
    }

    JsonObject authority(String code) {
        for (JsonObject t : objs(data, "Authorities")) if (str(t, "AuthorityCode").equals(code)) return t;
        return new JsonObject();
    }

    void close(Account a) {
        accounts.remove(a);
        tokens.values().removeIf(x -> x == a);
    }

    /** Ends EV sessions of stays that are over and frees their chargers. */
    void tick() {
        Instant now = now();
        for (Account a : accounts) {
            for (Stay s : a.stays) {
                if (s.ev != null && !s.ev.status.equals("COMPLETED") && !s.ev.status.equals("FAILED") && s.end.isBefore(now)) {
                    s.ev.status = "COMPLETED";
                    chargerStatus.put(s.ev.chargerId, "AVAILABLE");
                }
            }
        }
    }

    String[] maintenance() { return maintenance; }

    // ---- for tests, in-process ----

    /** Puts the server in maintenance: every command then replies SYSTEM_MAINTENANCE with this message. */
    public synchronized void setMaintenance(String title, String body) { maintenance = new String[] {title, body}; }

    public synchronized void clearMaintenance() { maintenance = null; }

    /** Moves the server's clock (stays end, EV sessions complete, receipts date by it). */
    public synchronized void advanceClock(Duration by) { clockOffset = clockOffset.plus(by); }

    /** The account with this login name, or null. */
    public synchronized Account account(String login) { return byLogin(login); }

    /** A fresh login token for the account with this login name (as ATTEMPTLOGIN would give). */
    public synchronized String issueToken(String login) {
        Account a = byLogin(login);
        if (a == null) throw new IllegalArgumentException("no account " + login);
        return newToken(a);
    }

    /** The account a token belongs to, or null (e.g. the casual account a pay-stay created). */
    public synchronized Account accountForToken(String token) { return byToken(token); }

    /** Number of active (not cancelled, not ended) pay-stays of the account. */
    public synchronized int activeStayCount(Account a) {
        int n = 0;
        for (Stay s : a.stays) if (!s.permit && !s.cancelled && s.end.isAfter(now())) n++;
        return n;
    }

    /** The account's receipts: receipt number to the time paid. */
    public synchronized Map<String, Instant> receipts(Account a) {
        Map<String, Instant> out = new java.util.LinkedHashMap<>();
        for (Invoice inv : a.invoices) out.put(inv.number, inv.at);
        return out;
    }

    /** Adds a system message (an Alert: AlertType INFO|WARNING|DANGER, MessageTitle1, MessageBody...). */
    public synchronized void addSystemMessage(JsonObject alert) { messages.add(alert); }

    static String normVrm(String vrm) {
        return vrm == null ? "" : vrm.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
    }
}
