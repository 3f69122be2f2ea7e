/*
 * Stand-in for the app's server (see StubServer): the commands that app.data.ApiClient sends
 * (PROTOCOL.md section 2), each answered from State and computed, never canned.
 *
 * Every reply has a non-null Result (SUCCESS unless said otherwise), ResultDescription and ResultCode.
 * Malformed or unknown input gets ERROR with a ResultDescription; a command that needs an account
 * gets AUTHENTICATION_FAILED for a missing or unknown token (L). Commands that can work without an
 * account (locations, tariffs, prices, a casual pay-stay) accept an empty token, but an unknown
 * non-empty one is still AUTHENTICATION_FAILED. While State holds a maintenance message every command
 * gets SYSTEM_MAINTENANCE with MessageDetails = that Alert.
 *
 * inf. decisions (the app doesn't settle these; the plainest reading, noted where used):
 *  - GETRECEIPTS TabIndex: 0 = this month, 1 = last month, 2 = recent (the last 30 days), 3 = this month and
 *    the two before (PaymentHistoryFragment.getTabName maps its buttons so: current month, previous month,
 *    the layout's "Recent" button, whose text the code never sets to a month, and "3 months").
 *  - DataResponse carries the PDF as Base64 in Data (plus FileName and ContentType).
 *  - EVSessionStatusResponse carries StatusResponseType: PENDING for the first two polls, then SUCCESS;
 *    FAILED when the session was cancelled before it started.
 *  - PermitChange ChangeType is matched ignoring case and underscores (ACTIVE_VEHICLE = ACTIVEVEHICLE,
 *    VEHICLES, CANCEL_VISITOR = CANCELVISITOR).
 *  - ActivateVisitorConfirmData = {VRM (normalised), PermitTypeDescription, AuthorityName, DurationCount,
 *    DurationDescription, StartDateTime, EndDateTime, StartDateFormatted, EndDateFormatted, AvailableToUse,
 *    AvailableAfter}; ACTIVATEVISITOR replies the same plus StayID. ExtendStayID != 0 extends that permit.
 *  - A casual pay-stay's LoginToken is the casual account's token; a full account gets "".
 *  - UPDATEPASSWORD issues a new token and keeps the old ones valid (the app switches over lazily).
 *  - FORGOTTENPIN sets a temporary password (State.Account.tempPassword); logging in with it gives
 *    LoginResult SUCCESSCHANGEPASSWORD. The old password keeps working until it is changed.
 *  - REGISTERFROMPAYSTAY makes the casual account full: login name = EmailAddress if sent, else the
 *    phone number; password = Password if sent, else a generated one ("sent by text message").
 *  - An extension gets no 3-D Secure challenge: ExtendConfirmActivity has no step for one.
 *  - A successful create with a RequestToken is remembered; the same token gets the same reply.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import server.State.Account;
import server.State.Card;
import server.State.Stay;
import server.State.Vehicle;

import static server.Wire.*;

final class Api {
    private static final Set<String> INTERNAL_LOCATION_KEYS = Set.of("Tariffs", "ProcessingFee", "SMSReminderFee", "Discounts", "Street", "EVChargers");
    private static final DateTimeFormatter SHOW = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static final int EV_PENDING_POLLS = 2;

    private enum Mode { ACCOUNT, CARD, CASUAL }

    private final State st;

    Api(State st) {
        this.st = st;
    }

    /** One request body in, one JSON line out. */
    String handle(String body) {
        JsonObject out;
        try {
            Req r = parse(body);
            r.now = st.now();
            st.tick();
            String[] maintenance = st.maintenance();
            out = maintenance != null ? maintenance(r, maintenance) : dispatch(r);
        } catch (Fail f) {
            out = o("Result", f.result, "ResultDescription", f.getMessage());
        } catch (RuntimeException e) {
            out = o("Result", "ERROR", "ResultDescription", "The request could not be handled (" + e + ").");
        }
        if (!out.has("Result")) out.addProperty("Result", "SUCCESS");
        if (!out.has("ResultDescription")) out.addProperty("ResultDescription", "");
        if (!out.has("ResultCode")) out.addProperty("ResultCode", "");
        return GSON.toJson(out);
    }

    private JsonObject dispatch(Req r) {
        switch (r.cmd) {
            case "GETSERVERSETTINGS": return obj(st.data, "Settings").deepCopy();
            case "ATTEMPTLOGIN": return login(r);
            case "GETLOCATIONS": return locations(r);
            case "GETLOCATIONDETAILS": return locationDetails(r, false);
            case "GETLOCATIONDETAILSFROMCODE": return locationDetails(r, true);
            case "GETACCOUNTVEHICLES": return vehicles(r);
            case "SAVEVEHICLEDETAIL": return saveVehicle(r);
            case "GETPAYSTAYDURATIONS": return durations(r);
            case "GETPAYSTAYEXTENDDURATIONS": return extendDurations(r);
            case "GETTARIFFENDDATEANDPRICE": return endDateAndPrice(r);
            case "GETMERCHANTS": return o("Merchants", get(st.data, "Merchants").deepCopy());
            case "GETSYSTEMMESSAGE": return systemMessages(r);
            case "CREATEPAYSTAY": return createStay(r, Mode.ACCOUNT);
            case "CREATEPAYSTAYWITHPAYMENTMETHOD": return createStay(r, Mode.CARD);
            case "CREATEPAYSTAYCASUALWITHPAYMENTMETHOD": return createStay(r, Mode.CASUAL);
            case "CREATEPAYMETHOD": return createPayMethod(r);
            case "GETPAYMETHODDEFAULT": return defaultPayMethod(r);
            case "GETACCOUNTACTIVESTAYS": return activeStays(r);
            case "GETACCOUNTACTIVEPERMITS": return activePermits(r);
            case "GETVISITORACTIVATECONFIRMDATA": return visitor(r, false);
            case "ACTIVATEVISITOR": return visitor(r, true);
            case "SETPERMITDETAILS": return permitChange(r);
            case "SAVEMEMBERDETAILS": return saveMember(r);
            case "GETRECEIPTS": return receipts(r);
            case "GETRECEIPT": return receipt(r);
            case "UPDATEPASSWORD": return updatePassword(r);
            case "CLOSEACCOUNTREQUEST": st.close(account(r)); return o("ResultDescription", "Your account has been closed.");
            case "FORGOTTENPIN": return forgotten(r);
            case "REGISTERFROMPAYSTAY": return register(r);
            case "CANCELPAYSTAY": return cancelStay(r, false);
            case "CANCELEVSESSIONANDSTAY": return cancelStay(r, true);
            case "CANCELEVSESSION": return cancelEv(r);
            case "GETEVSESSIONSTATUS": return evStatus(r);
            default: throw error("Unknown command \"" + r.cmd + "\".");
        }
    }

    // ---------------------------------------------------------------- accounts and login

    private Account account(Req r) {
        Account a = st.byToken(r.token);
        if (a == null) throw authFailed();
        return a;
    }

    private Account optionalAccount(Req r) {
        return r.token.isEmpty() ? null : account(r);
    }

    private JsonObject login(Req r) {
        // U and P arrive encoded twice: the form decode undid one level, this undoes the other
        String user = decodeAgain(r.user), pass = decodeAgain(r.pass);
        Account byToken = st.byToken(r.token);
        if (byToken != null) return loginReply(byToken, r.token, "SUCCESS");
        if (!user.isEmpty() && !pass.isEmpty()) {
            Account a = st.byLogin(user);
            if (a != null && pass.equals(a.password)) return loginReply(a, st.newToken(a), "SUCCESS");
            if (a != null && pass.equals(a.tempPassword)) return loginReply(a, st.newToken(a), "SUCCESSCHANGEPASSWORD");
            return loginFailure("FAILED", "The login name or password is not correct.");
        }
        if (!r.token.isEmpty()) return loginFailure("AUTHENTICATION_FAILED", "Your session has ended. Please log in again.");
        return loginFailure("FAILED", "Enter your login name and password.");
    }

    private static String decodeAgain(String v) {
        String s = decode(v).trim();
        return s.equals("null") ? "" : s;   // the app sends String.valueOf(null) before any login
    }

    private JsonObject loginReply(Account a, String token, String loginResult) {
        return o("Result", "SUCCESS", "LoginResult", loginResult,
                "LoginResultDescription", loginResult.equals("SUCCESS") ? "" : "Please choose a new password.",
                "LoginToken", token, "MemberDetails", o("Forename", a.forename, "Surname", a.surname, "Email", a.email, "MemberNumber", a.phone));
    }

    private static JsonObject loginFailure(String result, String why) {
        return o("Result", result, "ResultDescription", why, "LoginResult", result, "LoginResultDescription", why, "LoginToken", "");
    }

    private JsonObject updatePassword(Req r) {
        JsonObject j = r.j();
        String token = decode(str(j, "LoginToken")).trim();   // URL-encoded inside J
        Account a = st.byToken(token.isEmpty() ? r.token : token);
        if (a == null) throw authFailed();
        String password = decode(str(j, "NewPassword"));
        String problem = passwordProblem(password);
        if (problem != null) throw failed(problem);
        a.password = password;
        a.tempPassword = null;
        JsonObject out = loginReply(a, st.newToken(a), "SUCCESS");
        out.addProperty("ResultDescription", "Your password has been changed.");
        return out;
    }

    private String passwordProblem(String pw) {
        JsonObject s = obj(st.data, "Settings");
        if (pw.length() < num(s, "PasswordLength")) return "Passwords must have at least " + num(s, "PasswordLength") + " characters.";
        int types = 0;
        for (String re : new String[] {"[A-Z]", "[a-z]", "[0-9]", str(s, "SymbolsRegEx")}) if (Pattern.compile(re).matcher(pw).find()) types++;
        if (types < num(s, "RequiredCharTypes")) {
            return "Passwords must use at least " + num(s, "RequiredCharTypes") + " of: capital letters, small letters, digits and symbols.";
        }
        return null;
    }

    private JsonObject forgotten(Req r) {
        JsonObject j = r.j();
        if (!str(j, "ChangeType").equalsIgnoreCase("FORGOTTEN")) throw error("ChangeType must be FORGOTTEN.");
        String user = str(j, "Username").trim();
        if (user.isEmpty()) throw error("Enter your login name.");
        Account a = st.byLogin(user);
        if (a == null) throw failed("No account has the login name " + user + ".");
        a.tempPassword = "Tmp#" + st.randomHex(3).toUpperCase(Locale.ROOT) + "x";
        return o("ResultDescription", "A temporary password has been sent to the email address of the account.");
    }

    private JsonObject register(Req r) {
        Account a = account(r);
        JsonObject j = r.j();
        if (!a.casual) throw failed("This account is already registered.");
        String phone = str(j, "PhoneNumber").replaceAll("[\\s()-]", "");
        if (!phone.matches("\\+?\\d{7,15}")) throw failed("Enter a valid mobile phone number.");
        String email = str(j, "EmailAddress").trim();
        if (!email.isEmpty() && !validEmail(email)) throw failed("Enter a valid email address.");
        String login = email.isEmpty() ? phone : email;
        if (st.byLogin(login) != null) throw failed("An account with the login name " + login + " already exists.");
        String password = str(j, "Password");
        if (password.isEmpty()) password = "Pk" + st.randomHex(4) + "#";
        String problem = passwordProblem(password);
        if (problem != null) throw failed(problem);
        a.casual = false;
        a.login = login;
        a.password = password;
        a.phone = phone;
        if (!email.isEmpty()) a.email = email;
        JsonObject out = loginReply(a, r.token, "SUCCESS");
        out.addProperty("ResultDescription", "Your account is registered. Your password has been sent by text message.");
        return out;
    }

    private JsonObject saveMember(Req r) {
        Account a = account(r);
        JsonObject j = r.j();
        String email = str(j, "EmailAddress").trim(), phone = str(j, "PhoneNumber").replaceAll("[\\s()-]", "");
        if (!email.isEmpty() && !validEmail(email)) throw failed("Enter a valid email address.");
        if (!phone.isEmpty() && !phone.matches("\\+?\\d{7,15}")) throw failed("Enter a valid phone number.");
        a.forename = str(j, "Forename").trim();
        a.surname = str(j, "Surname").trim();
        a.email = email;
        a.phone = phone;
        return o("ResultDescription", "Your details have been saved.");
    }

    private static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private JsonObject systemMessages(Req r) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : st.messages) {
            if (bool(m, "Disabled")) continue;
            JsonObject x = m.deepCopy();
            put(x, "DateTimeLogged", r.fmt(st.started));
            put(x, "DateTimeValidFrom", r.fmt(st.started.minus(Duration.ofDays(1))));
            put(x, "DateTimeValidTo", r.fmt(st.started.plus(Duration.ofDays(30))));
            list.add(x);
        }
        list.sort(Comparator.comparingInt(m -> num(m, "ListOrder")));
        return o("MessageDetails", list);
    }

    private JsonObject maintenance(Req r, String[] message) {
        JsonObject alert = o("AlertID", 0, "AlertCode", "MAINTENANCE", "AuthorityCode", "", "AlertType", "DANGER",
                "AlertParent", "", "AlertPosition", "TOP", "MessageTitle1", message[0], "MessageTitle2", "",
                "MessageBody", message[1], "AssociatedURL", "", "IsHideable", false, "IsCustom", false, "ListOrder", 0,
                "DateTimeLogged", r.fmt(r.now), "Disabled", false, "DateTimeValidFrom", r.fmt(r.now));
        return o("Result", "SYSTEM_MAINTENANCE", "ResultDescription", message[1], "MessageDetails", alert);
    }

    // ---------------------------------------------------------------- locations

    private JsonObject locations(Req r) {
        JsonObject j = r.j();
        Account a = optionalAccount(r);
        String type = str(j, "RequestType");
        double lat = dbl(j, "Latitude"), lon = dbl(j, "Longitude");
        List<JsonObject> list = new ArrayList<>(st.locations.values());
        switch (type.toUpperCase(Locale.ROOT)) {
            case "ALL":
                break;
            case "NEAR": {
                double radius = dbl(st.data, "NearRadiusKm");
                list.removeIf(l -> km(lat, lon, l) > radius);
                list.sort(Comparator.comparingDouble(l -> km(lat, lon, l)));
                break;
            }
            case "INREGION": {
                double top = dbl(j, "VisibleRegionTop"), bottom = dbl(j, "VisibleRegionBottom");
                double left = dbl(j, "VisibleRegionLeft"), right = dbl(j, "VisibleRegionRight");
                if (top == 0 && bottom == 0 && left == 0 && right == 0) {
                    // inf.: no bounds sent: a box around Latitude/Longitude as wide as ZoomLevel shows
                    double half = 180 / Math.pow(2, Math.max(1, num(j, "ZoomLevel")));
                    top = lat + half / 2;
                    bottom = lat - half / 2;
                    left = lon - half;
                    right = lon + half;
                }
                double n = Math.max(top, bottom), s = Math.min(top, bottom), w = Math.min(left, right), e = Math.max(left, right);
                list.removeIf(l -> dbl(l, "Latitude") < s || dbl(l, "Latitude") > n || dbl(l, "Longitude") < w || dbl(l, "Longitude") > e);
                double cLat = lat == 0 && lon == 0 ? (n + s) / 2 : lat, cLon = lat == 0 && lon == 0 ? (w + e) / 2 : lon;
                list.sort(Comparator.comparingDouble(l -> km(cLat, cLon, l)));
                break;
            }
            case "SEARCH": {
                String q = str(j, "SearchText").trim().toLowerCase(Locale.ROOT);
                list.removeIf(l -> q.isEmpty() || !searchable(l).contains(q));
                list.sort(Comparator.comparingInt(l -> str(l, "LocationCode").equalsIgnoreCase(q) ? 0 : 1));
                break;
            }
            case "RECENT":
                list.clear();
                if (a != null) for (int id : a.recent) if (st.location(id) != null) list.add(st.location(id));
                break;
            case "FAVOURITESFROMIDS":
                list.clear();
                for (String id : str(j, "SearchText").split(",")) {
                    try {
                        JsonObject l = st.location(Integer.parseInt(id.trim()));
                        if (l != null && !list.contains(l)) list.add(l);
                    } catch (NumberFormatException ignored) {
                        // favourites are the app's own; ids it no longer knows are skipped
                    }
                }
                break;
            default:
                throw error("Unknown RequestType \"" + type + "\".");
        }
        JsonArray out = new JsonArray();
        for (JsonObject l : list) out.add(locJson(r, l));
        Set<Integer> active = new LinkedHashSet<>();
        boolean check = get(j, "CheckForStays") == null || bool(j, "CheckForStays");
        if (a != null && check) for (Stay s : a.stays) if (isActive(s, r.now)) active.add(s.locationId);
        return o("Locations", out, "ActiveStayLocationIDs", new ArrayList<>(active), "RequestType", type);
    }

    private static String searchable(JsonObject l) {
        return String.join("|", str(l, "LocationCode"), str(l, "LocationName"), str(l, "Street"), str(l, "AreaName"), str(l, "Postcode"))
                .toLowerCase(Locale.ROOT);
    }

    private static double km(double lat, double lon, JsonObject l) {
        double p1 = Math.toRadians(lat), p2 = Math.toRadians(dbl(l, "Latitude"));
        double dp = p2 - p1, dl = Math.toRadians(dbl(l, "Longitude") - lon);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private static boolean isActive(Stay s, Instant now) {
        return !s.permit && !s.cancelled && s.end.isAfter(now);
    }

    private JsonObject locationDetails(Req r, boolean byCode) {
        JsonObject j = r.j();
        optionalAccount(r);
        String code = str(j, "LocationCode").trim();
        JsonObject loc = !byCode && num(j, "LocationID") != 0 ? st.location(num(j, "LocationID")) : st.locationByCode(code);
        if (loc == null) {
            throw error(byCode || num(j, "LocationID") == 0 ? "No location has the code \"" + code + "\"." : "Location " + num(j, "LocationID") + " was not found.");
        }
        return locJson(r, loc);
    }

    private JsonObject location(JsonObject j) {
        JsonObject loc = st.location(num(j, "LocationID"));
        if (loc == null) throw error("Location " + num(j, "LocationID") + " was not found.");
        return loc;
    }

    /** A Location as the app reads it: the data's own fields plus the board, chargers and map flag. */
    private JsonObject locJson(Req r, JsonObject loc) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, com.google.gson.JsonElement> e : loc.entrySet()) {
            if (!INTERNAL_LOCATION_KEYS.contains(e.getKey())) out.add(e.getKey(), e.getValue().deepCopy());
        }
        out.add("TariffDetails", Pricing.board(loc));
        JsonArray chargers = new JsonArray();
        for (JsonObject ch : objs(loc, "EVChargers")) {
            JsonObject c = ch.deepCopy();
            String status = st.chargerStatus.get(num(ch, "EVChargerID"));
            put(c, "LocationID", num(loc, "LocationID"));
            put(c, "ChargerStatus", status);
            put(c, "IsAvailable", "AVAILABLE".equals(status));
            put(c, "Disabled", false);
            put(c, "CultureID", "en-GB");
            put(c, "DateTimeStatus", r.fmt(r.now));
            put(c, "DateTimeLogged", r.fmt(st.started));
            chargers.add(c);
        }
        out.add("EVChargers", chargers);
        put(out, "HasEVChargers", chargers.size() > 0);
        put(out, "ShowOnMap", true);
        return out;
    }

    private JsonObject charger(JsonObject loc, int id) {
        if (id == 0) return null;
        JsonObject ch = st.charger(loc, id);
        if (ch == null) throw error("Charger " + id + " is not at this location.");
        if (!"AVAILABLE".equals(st.chargerStatus.get(id))) throw failed(str(ch, "ChargerDisplayName") + " is in use. Please choose another charger.");
        return ch;
    }

    // ---------------------------------------------------------------- vehicles

    private JsonObject vehicles(Req r) {
        Account a = account(r);
        List<JsonObject> list = new ArrayList<>();
        for (Vehicle v : a.vehicles) if (!v.disabled) list.add(vehicleJson(v));
        return o("Vehicles", list);
    }

    private static JsonObject vehicleJson(Vehicle v) {
        return o("VehicleID", v.id, "VRM", v.vrm, "VehicleMake", v.make, "VehicleModel", v.model, "VehicleColour", v.colour,
                "VehicleDescription", v.description(), "DisableVehicle", v.disabled, "EnableVehicle", false);
    }

    private JsonObject saveVehicle(Req r) {
        Account a = account(r);
        JsonObject j = r.j();
        int id = num(j, "VehicleID");
        if (bool(j, "DisableVehicle") || bool(j, "EnableVehicle")) {
            Vehicle v = a.vehicle(id);
            if (v == null) throw error("Vehicle " + id + " is not on this account.");
            boolean enable = bool(j, "EnableVehicle");
            v.disabled = !enable;
            JsonObject out = vehicleJson(v);
            put(out, "ResultCode", enable ? "ENABLE" : "DISABLE");
            put(out, "ResultDescription", enable ? "Vehicle enabled." : "Vehicle disabled.");
            return out;
        }
        String vrm = State.normVrm(str(j, "VRM"));
        checkVrm(vrm);
        Vehicle same = a.vehicleByVrm(vrm), v;
        String code = "";
        if (id == 0) {
            if (same != null && !same.disabled) throw failed("The vehicle " + vrm + " is already on your account.");
            if (same != null) {
                v = same;               // adding a disabled vehicle again enables it
                v.disabled = false;
                code = "ENABLE";
            } else {
                v = new Vehicle();
                v.id = st.id();
                a.vehicles.add(v);
            }
        } else {
            v = a.vehicle(id);
            if (v == null) throw error("Vehicle " + id + " is not on this account.");
            if (same != null && same != v) throw failed("The vehicle " + vrm + " is already on your account.");
        }
        v.vrm = vrm;
        v.make = str(j, "VehicleMake").trim();
        v.model = str(j, "VehicleModel").trim();
        v.colour = str(j, "VehicleColour").trim();
        JsonObject out = vehicleJson(v);
        put(out, "ResultCode", code);
        put(out, "ResultDescription", "Vehicle saved.");
        return out;
    }

    private static void checkVrm(String vrm) {
        if (!vrm.matches("[A-Z0-9]{2,8}")) throw failed("Enter a valid vehicle registration (2 to 8 letters and digits).");
    }

    // ---------------------------------------------------------------- tariffs and prices

    private JsonObject durations(Req r) {
        JsonObject j = r.j();
        optionalAccount(r);
        JsonObject loc = location(j);
        ZonedDateTime start = Pricing.start(r, loc, num(j, "StartDay"), num(j, "HourOfDay"), num(j, "Minute"));
        JsonObject charger = charger(loc, num(j, "EVChargerID"));
        List<JsonObject> tariffs = new ArrayList<>();
        for (Pricing.Option o : Pricing.options(loc, start, false)) tariffs.add(Pricing.tariffJson(r, loc, o, start, false, charger));
        JsonObject out = o("Tariffs", tariffs, "PriceRangeMessage", str(loc, "PriceRangeMessage"));
        if (tariffs.isEmpty()) {
            ZonedDateTime next = Pricing.nextTariff(loc, start);
            if (next != null) put(out, "NextTariffDateTime", r.fmt(next.toInstant()));
            put(out, "ResultDescription", "No tariff applies at the chosen time.");
        }
        return out;
    }

    private JsonObject extendDurations(Req r) {
        Account a = account(r);
        Stay s = payStay(a, num(r.j(), "StayId"));
        if (!s.end.isAfter(r.now)) throw failed("This stay has ended and can't be extended.");
        JsonObject loc = st.location(s.locationId);
        ZonedDateTime from = s.end.atZone(r.zone);
        List<JsonObject> tariffs = new ArrayList<>();
        for (Pricing.Option o : Pricing.options(loc, from, true)) tariffs.add(Pricing.tariffJson(r, loc, o, from, true, null));
        return o("Tariffs", tariffs, "PriceRangeMessage", str(loc, "PriceRangeMessage"));
    }

    private JsonObject endDateAndPrice(Req r) {
        JsonObject j = r.j();
        Account a = optionalAccount(r);
        String product = str(j, "ProductCode").isEmpty() ? "CASHLESS" : str(j, "ProductCode").toUpperCase(Locale.ROOT);
        JsonObject loc, charger = null;
        ZonedDateTime start;
        Vehicle vehicle = null;
        String vrm;
        Pricing.Option option;
        if (num(j, "StayId") != 0) {
            if (a == null) throw authFailed();
            Stay s = payStay(a, num(j, "StayId"));
            loc = st.location(s.locationId);
            start = s.end.atZone(r.zone);
            vehicle = s.vehicle;
            vrm = s.vrm;
            option = Pricing.find(loc, start, true, num(j, "TariffID"), 0, num(j, "DurationMultiplier"));
        } else {
            loc = location(j);
            int startDay = num(j, "StartDay");
            int[] time = startDay == -1 ? new int[] {0, 0} : Pricing.time(str(j, "TimeString"));
            start = Pricing.start(r, loc, startDay, time[0], time[1]);
            if (num(j, "VehicleID") != 0 && a != null) {
                vehicle = a.vehicle(num(j, "VehicleID"));
                if (vehicle == null) throw error("Vehicle " + num(j, "VehicleID") + " is not on this account.");
            }
            vrm = vehicle != null ? vehicle.vrm : State.normVrm(str(j, "VRM"));
            charger = charger(loc, num(j, "EVChargerID"));
            option = Pricing.find(loc, start, false, num(j, "TariffID"), 0, num(j, "DurationMultiplier"));
        }
        Pricing.Quote q = Pricing.quote(st, loc, option, start, vrm, product, bool(j, "Reminder"), charger);
        return o("Price", q.price, "PriceFormatted", pounds(q.price),
                "PriceAfterDiscounts", q.after, "PriceAfterDiscountsFormatted", pounds(q.after),
                "DiscountAmount", q.discount, "DiscountAmountFormatted", pounds(q.discount),
                "ProcessingFee", q.processing, "ProcessingFeeFormatted", pounds(q.processing),
                "SMSFee", q.sms, "SMSFeeFormatted", pounds(q.sms),
                "TariffValue", q.tariffValue, "TariffValueFormatted", pounds(q.tariffValue),
                "EVMaxCost", q.evMax, "EVMaxCostFormatted", q.evMax.signum() == 0 ? "" : pounds(q.evMax),
                "StartDateFormatted", SHOW.format(q.start), "EndDateFormatted", SHOW.format(q.end),
                "ReturnMessage", "", "BankStatementNarrative", "PARKING " + str(loc, "LocationCode"),
                "Discounts", q.discounts,
                "VehicleLookupDetails", vehicle != null ? vehicleJson(vehicle) : o("VehicleID", 0, "VRM", vrm),
                "Duration", (int) Duration.between(q.start, q.end).toMinutes(),
                "DurationDescription", Pricing.durationText((int) Duration.between(q.start, q.end).toMinutes()),
                "PurchasedDuration", option.duration(),
                "StartDateTime", r.fmt(q.start.toInstant()), "EndDateTime", r.fmt(q.end.toInstant()),
                "IsBlocked", q.block != null, "BlockedResourceTitle", str(q.block, "Title"), "BlockedResourceBody", str(q.block, "Body"),
                "SurchargeAmountFormatted", q.discount.signum() < 0 ? pounds(q.discount) : "");
    }

    // ---------------------------------------------------------------- pay-stays

    private JsonObject createStay(Req r, Mode mode) {
        JsonObject j = r.j();
        String requestToken = str(j, "RequestToken");
        if (!requestToken.isEmpty() && st.doneRequests.containsKey(requestToken)) return parseObject(st.doneRequests.get(requestToken));
        Account a = mode == Mode.CASUAL ? optionalAccount(r) : account(r);
        JsonObject out = num(j, "StayID") != 0 ? extend(r, a, j, mode) : newStay(r, a, j, mode);
        if (!requestToken.isEmpty() && !out.has("Result")) st.doneRequests.put(requestToken, GSON.toJson(out));
        return out;
    }

    private JsonObject newStay(Req r, Account a, JsonObject j, Mode mode) {
        JsonObject loc = location(j);
        boolean casual = mode == Mode.CASUAL || (a != null && a.casual);
        if (!bool(loc, casual ? "HasCashlessCasual" : "HasCashless")) {
            throw failed(str(loc, "LocationName") + " does not take " + (casual ? "pay-as-you-go" : "account") + " payments.");
        }
        Vehicle vehicle = null;
        if (num(j, "VehicleID") != 0) {
            vehicle = a == null ? null : a.vehicle(num(j, "VehicleID"));
            if (vehicle == null || vehicle.disabled) throw error("Vehicle " + num(j, "VehicleID") + " is not on this account.");
        }
        String vrm = vehicle != null ? vehicle.vrm : State.normVrm(str(j, "VRM"));
        checkVrm(vrm);
        ZonedDateTime start = Pricing.start(r, loc, num(j, "StartDay"), num(j, "HourOfDay"), num(j, "Minute"));
        Pricing.Option option = Pricing.find(loc, start, false, num(j, "TariffID"), num(j, "Duration"), num(j, "Multiplier"));
        JsonObject charger = charger(loc, num(j, "EVChargerID"));
        Pricing.Quote q = Pricing.quote(st, loc, option, start, vrm, casual ? "CASHLESSCASUAL" : "CASHLESS", bool(j, "SMSReminder"), charger);
        if (q.block != null) throw failed(str(q.block, "Title") + ". " + str(q.block, "Body"));
        Card card = null;
        if (q.after.signum() > 0) {
            card = paymentCard(r, a, j, mode);
            if (bool(st.cardMark(card.number), "ThreeDS")) {
                JsonObject td = obj(j, "ThreeDResponseDetails");
                if (td == null || (str(td, "CRes").isEmpty() && str(td, "PARes").isEmpty())) {
                    if (get(j, "ThreeDSupported") != null && !bool(j, "ThreeDSupported")) throw failed("This card needs 3-D Secure, which this app can't show.");
                    return o("Result", "THREED_CHALLENGE", "ResultDescription", "Your card issuer needs to confirm this payment.",
                            "ThreeDRequestDetails", ThreeDS.challenge(st, card.number, q.after),
                            "LoginToken", "", "StayID", 0, "EVSessionID", 0, "TemplateID", 0);
                }
                ThreeDS.verify(st, td, card.number);
            }
        }
        String token = "";
        if (a == null) {
            a = new Account();
            a.casual = true;
            a.memberId = st.id();
            a.phone = str(j, "MobileNumber").trim();
            a.email = str(j, "Email").trim();
            st.accounts.add(a);
            token = st.newToken(a);
        } else if (a.casual) {
            token = r.token;
        }
        if (vehicle == null) vehicle = a.vehicleByVrm(vrm);
        if (vehicle == null && a.casual) {
            vehicle = new Vehicle();
            vehicle.id = st.id();
            vehicle.vrm = vrm;
            a.vehicles.add(vehicle);
        }
        Stay s = new Stay();
        s.id = st.id();
        s.locationId = num(loc, "LocationID");
        s.vrm = vrm;
        s.vehicle = vehicle;
        s.begin = start.toInstant();
        s.end = q.end.toInstant();
        s.total = q.after;
        s.tariff = option.duration() < 0 ? "Until " + option.activeTo() : Pricing.durationText(option.duration());
        s.code = "PS" + s.id;
        s.canCancel = true;
        if (charger != null) {
            s.ev = new State.Ev();
            s.ev.id = st.id();
            s.ev.chargerId = num(charger, "EVChargerID");
            st.chargerStatus.put(s.ev.chargerId, "OCCUPIED");
        }
        a.stays.add(s);
        a.recent.remove(Integer.valueOf(s.locationId));
        a.recent.addFirst(s.locationId);
        while (a.recent.size() > 10) a.recent.removeLast();
        if (card != null) invoice(r, a, s, "PAYSTAY", q, card, loc);
        return stayReply(r, a, s, token, s.ev == null ? 0 : s.ev.id);
    }

    private JsonObject extend(Req r, Account a, JsonObject j, Mode mode) {
        if (a == null) throw authFailed();
        Stay s = payStay(a, num(j, "StayID"));
        if (!s.end.isAfter(r.now)) throw failed("This stay has ended and can't be extended.");
        JsonObject loc = st.location(s.locationId);
        ZonedDateTime from = s.end.atZone(r.zone);
        Pricing.Option option = Pricing.find(loc, from, true, num(j, "TariffID"), num(j, "Duration"), num(j, "Multiplier"));
        Pricing.Quote q = Pricing.quote(st, loc, option, from, s.vrm, a.casual ? "CASHLESSCASUAL" : "CASHLESS", false, null);
        if (q.block != null) throw failed(str(q.block, "Title") + ". " + str(q.block, "Body"));
        Card card = q.after.signum() > 0 ? paymentCard(r, a, j, mode == Mode.CARD ? Mode.CARD : Mode.ACCOUNT) : null;
        s.end = q.end.toInstant();
        s.total = s.total.add(q.after);
        s.tariff = s.tariff + " + " + Pricing.durationText(option.duration());
        if (card != null) invoice(r, a, s, "EXTENSION", q, card, loc);
        return stayReply(r, a, s, "", 0);
    }

    /** The card to charge: the one sent, or (CREATEPAYSTAY without a card number) the account's default. */
    private Card paymentCard(Req r, Account a, JsonObject j, Mode mode) {
        JsonObject pm = obj(j, "PaymentMethod");
        if (str(pm, "CardNumber").isBlank()) {
            if (mode != Mode.ACCOUNT) throw error("The card details are missing.");
            if (a == null || a.card == null) throw failed("There is no payment card on your account. Please add one.");
            checkDecline(a.card.number);
            return a.card;
        }
        return validCard(r, pm);
    }

    private Card validCard(Req r, JsonObject pm) {
        String number = str(pm, "CardNumber").replaceAll("[\\s-]", "");
        if (!number.matches("\\d{12,19}") || !luhn(number)) throw failed("The card number is not valid.");
        String validTo = str(pm, "ValidTo").replaceAll("\\D", "");
        if (validTo.length() != 4) throw failed("Enter the card's expiry date as MMYY.");
        int month = Integer.parseInt(validTo.substring(0, 2)), year = 2000 + Integer.parseInt(validTo.substring(2));
        if (month < 1 || month > 12) throw failed("The card's expiry month is not valid.");
        if (YearMonth.of(year, month).isBefore(YearMonth.from(r.now()))) throw failed("The card has expired.");
        if (!str(pm, "Cvv").trim().matches("\\d{3,4}")) throw failed("Enter the 3 or 4 digit security code from the back of the card.");
        checkDecline(number);
        Card c = new Card();
        c.number = number;
        c.validTo = validTo;
        c.name = str(pm, "NameOnCard");
        c.merchants = strs(pm, "MerchantCodes");
        return c;
    }

    private void checkDecline(String number) {
        if (bool(st.cardMark(number), "Decline")) throw failed("The card was declined by its issuer.");
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private void invoice(Req r, Account a, Stay s, String type, Pricing.Quote q, Card card, JsonObject loc) {
        State.Invoice inv = new State.Invoice();
        inv.id = st.id();
        inv.number = "R" + inv.id;
        inv.type = type;
        inv.at = r.now;
        inv.total = q.after;
        inv.stayId = s.id;
        inv.lines.add("Location: " + str(loc, "LocationCode") + " " + str(loc, "LocationName"));
        inv.lines.add("Vehicle: " + s.vrm);
        inv.lines.add((type.equals("EXTENSION") ? "Extended from: " : "From: ") + SHOW.format(q.start) + "   To: " + SHOW.format(q.end));
        inv.lines.add("Tariff: " + Pricing.durationText((int) Duration.between(q.start, q.end).toMinutes()) + "  " + pounds(q.tariffValue));
        if (q.processing.signum() > 0) inv.lines.add("Processing fee: " + pounds(q.processing));
        if (q.sms.signum() > 0) inv.lines.add("Text reminder: " + pounds(q.sms));
        for (int i = 0; i < q.discounts.size(); i++) {
            JsonObject d = q.discounts.get(i).getAsJsonObject();
            BigDecimal change = BigDecimal.valueOf(dbl(d, "PriceIn") - dbl(d, "PriceOut"));
            inv.lines.add(str(d, "DiscountName") + ": " + (change.signum() >= 0 ? "-" : "+") + pounds(change));
        }
        inv.lines.add("Amount paid: " + pounds(q.after));
        inv.lines.add("Card: " + card.masked());
        a.invoices.add(inv);
    }

    private JsonObject stayReply(Req r, Account a, Stay s, String token, int evSessionId) {
        int templateId = num(st.location(s.locationId), "ActiveItemTemplateID");
        return o("StayID", s.id, "StayItem", stayJson(r, a, s), "TemplateID", templateId, "ItemTemplate", templateJson(r, templateId),
                "EVSessionID", evSessionId, "LoginToken", token, "ResultDescription", "Payment complete.");
    }

    private Stay payStay(Account a, int id) {
        Stay s = a.stay(id);
        if (s == null || s.permit) throw error("Stay " + id + " was not found on this account.");
        return s;
    }

    private JsonObject cancelStay(Req r, boolean withEv) {
        Account a = account(r);
        JsonObject j = r.j();
        Stay s = payStay(a, num(j, "StayID"));
        if (withEv && (s.ev == null || (num(j, "EVSessionID") != 0 && num(j, "EVSessionID") != s.ev.id))) {
            throw error("EV session " + num(j, "EVSessionID") + " is not part of this stay.");
        }
        if (s.begin.plus(Duration.ofMinutes(s.cancelThreshold)).isBefore(r.now)) {
            throw failed("This stay started more than " + s.cancelThreshold + " minutes ago and can no longer be cancelled.");
        }
        if (s.ev != null) endEv(s.ev);
        s.cancelled = true;
        for (State.Invoice inv : a.invoices) {
            if (inv.stayId == s.id && inv.refund.signum() == 0) {
                inv.refund = inv.total;
                inv.lines.add("Refunded: " + pounds(inv.total) + " on " + SHOW.format(r.now()) + " (stay cancelled)");
            }
        }
        return o("ResultDescription", "The stay has been cancelled.", "StatusResponseType", "CANCELLED");
    }

    private void endEv(State.Ev ev) {
        ev.status = ev.status.equals("PENDING") ? "FAILED" : "COMPLETED";
        st.chargerStatus.put(ev.chargerId, "AVAILABLE");
    }

    private JsonObject cancelEv(Req r) {
        Account a = account(r);
        Stay s = payStay(a, num(r.j(), "StayID"));
        if (s.ev == null) throw failed("This stay has no EV charging session.");
        if (s.ev.status.equals("COMPLETED") || s.ev.status.equals("FAILED")) throw failed("Charging has already stopped.");
        endEv(s.ev);
        s.ev.status = "COMPLETED";
        return o("ResultDescription", "Charging has stopped.", "EVChargeStatus", s.ev.status);
    }

    private JsonObject evStatus(Req r) {
        Account a = account(r);
        JsonObject j = r.j();
        Stay s = null;
        for (Stay x : a.stays) if (x.id == num(j, "StayID")) s = x;
        int evId = num(j, "EVSessionID");
        if (s == null || s.ev == null || (evId != 0 && evId != s.ev.id)) throw error("EV session " + evId + " was not found.");
        State.Ev ev = s.ev;
        ev.polls++;
        if (ev.status.equals("PENDING") && ev.polls > EV_PENDING_POLLS) ev.status = "CHARGING";
        String type = ev.status.equals("PENDING") ? "PENDING" : ev.status.equals("FAILED") ? "FAILED" : "SUCCESS";
        return o("StatusResponseType", type, "EVChargeStatus", ev.status, "EVSessionID", ev.id, "StayID", s.id);
    }

    // ---------------------------------------------------------------- active items

    private JsonObject activeStays(Req r) {
        Account a = account(r);
        List<JsonObject> items = new ArrayList<>();
        Set<Integer> templates = new LinkedHashSet<>();
        List<Stay> stays = new ArrayList<>(a.stays);
        stays.sort(Comparator.comparing(s -> s.begin));
        for (Stay s : stays) {
            if (!isActive(s, r.now)) continue;
            items.add(stayJson(r, a, s));
            templates.add(num(st.location(s.locationId), "ActiveItemTemplateID"));
        }
        return o("StayItems", items, "ItemTemplates", templatesJson(r, templates), "ItemTypes", new JsonArray(),
                "ActivatablePermits", new JsonArray(), "ActivatableAuthorities", new JsonArray());
    }

    private JsonObject activePermits(Req r) {
        Account a = account(r);
        Map<String, JsonObject> types = new LinkedHashMap<>();
        List<JsonObject> items = new ArrayList<>(), permits = new ArrayList<>(), authorities = new ArrayList<>();
        Set<Integer> templates = new LinkedHashSet<>();
        for (Stay s : a.stays) {
            if (!s.permit || s.cancelled || !s.end.isAfter(r.now)) continue;
            items.add(stayJson(r, a, s));
            types.putIfAbsent(s.typeCode, st.permitType(s.typeCode));
        }
        for (State.Allowance al : a.allowances) {
            JsonObject type = st.permitType(str(al.def, "TypeCode"));
            types.putIfAbsent(str(type, "TypeCode"), type);
            JsonObject p = al.def.deepCopy();
            JsonObject authority = st.authority(str(type, "AuthorityCode"));
            put(p, "AuthorityCode", str(authority, "AuthorityCode"));
            put(p, "AuthorityName", str(authority, "AuthorityName"));
            put(p, "PortalUrl", str(authority, "PortalUrl"));
            put(p, "AvailableToUse", al.available);
            put(p, "NextAvailablePurchaseDate", r.fmt(r.now().toLocalDate().plusDays(1).atStartOfDay(r.zone).toInstant()));
            put(p, "AvailabilitySummary", al.available + " " + str(al.def, "DurationType").toLowerCase(Locale.ROOT) + "s left to use");
            permits.add(p);
        }
        List<JsonObject> itemTypes = new ArrayList<>();
        for (JsonObject t : types.values()) {
            boolean visitor = str(t, "ActivationType").equals("VISITOR");
            itemTypes.add(o("TypeCode", str(t, "TypeCode"), "TypeDescription", str(t, "TypeDescription"),
                    "ActivationType", str(t, "ActivationType"), "RecentActivatedVehicles", visitor ? new ArrayList<>(a.recentVisitors) : List.of()));
            JsonObject authority = st.authority(str(t, "AuthorityCode"));
            authorities.add(o("AuthorityCode", str(authority, "AuthorityCode"), "TypeCode", str(t, "TypeCode"),
                    "PortalUrl", str(authority, "PortalUrl"), "AuthorityName", str(authority, "AuthorityName"),
                    "ProductDescription", str(t, "ProductDescription")));
            templates.add(num(t, "ActiveItemTemplateID"));
        }
        return o("ItemTypes", itemTypes, "StayItems", items, "ActivatablePermits", permits,
                "ActivatableAuthorities", authorities, "ItemTemplates", templatesJson(r, templates));
    }

    /** A stay or permit as the app's ActiveItem. */
    private JsonObject stayJson(Req r, Account a, Stay s) {
        JsonObject type = s.permit ? st.permitType(s.typeCode) : null;
        JsonObject loc = s.permit ? null : st.location(s.locationId);
        String authorityCode = s.permit ? str(type, "AuthorityCode") : str(loc, "AuthorityCode");
        JsonObject out = o("StayID", s.id, "AuthorityCode", authorityCode, "AuthorityName", str(st.authority(authorityCode), "AuthorityName"),
                "Vehicles", s.permit ? s.vrms : List.of(s.vrm), "ActiveVehicle", s.permit ? s.activeVrm : s.vrm,
                "VRMAttachmentType", !s.permit ? "" : s.canEditVrms ? "FIXEDLISTSELECT" : "FIXEDLIST",
                "MaximumVehicles", s.maxVehicles, "MinimumVehicles", s.minVehicles,
                "ActiveItemTemplateID", s.permit ? num(type, "ActiveItemTemplateID") : num(loc, "ActiveItemTemplateID"),
                "TotalPriceFormatted", pounds(s.total), "TariffDescription", s.tariff,
                "DateTimeBeginStay", r.fmt(s.begin), "DateTimeEndStay", r.fmt(s.end),
                "IsPermit", s.permit, "PermitType", s.typeCode, "PermitTypeDescription", s.permit ? str(type, "TypeDescription") : "",
                "CanAlter", false, "CanExtend", !s.permit, "CanEditVRMs", s.canEditVrms, "CanCancel", s.canCancel,
                "ExtendThreshold", 5, "CancelThreshold", s.cancelThreshold, "AdminPODStayCode", s.code,
                "TariffData1", s.permit ? "" : str(loc, "LocationCode") + " " + s.tariff, "TariffData2", "",
                "PrintString1", "", "PrintString2", "", "EVChargeStatus", s.ev == null ? "" : s.ev.status);
        if (loc != null) out.add("Location", locJson(r, loc));
        if (!s.permit) {
            out.add("Vehicle", s.vehicle != null ? vehicleJson(s.vehicle)
                    : o("VehicleID", 0, "VRM", s.vrm, "VehicleMake", "", "VehicleModel", "", "VehicleColour", "", "VehicleDescription", ""));
        }
        List<JsonObject> details = new ArrayList<>();
        if (s.ev != null) {
            JsonObject charger = st.charger(loc, s.ev.chargerId);
            details.add(o("StayItemID", s.ev.id, "StayID", s.id, "MemberID", a.memberId, "ItemType", "EVCHARGE", "TariffID", 0,
                    "Duration", (int) Duration.between(s.begin, s.end).toMinutes(), "ItemCancelled", s.cancelled,
                    "DateStart", r.fmt(s.begin), "DateEnd", r.fmt(s.end), "ItemValue", 0, "DateTimeLogged", r.fmt(s.begin),
                    "Source", "APP", "AssetName", str(charger, "ChargerDisplayName")));
        }
        put(out, "StayItemDetails", details);
        return out;
    }

    private JsonObject templateJson(Req r, int id) {
        JsonObject t = st.template(id);
        if (t == null) return null;
        JsonObject out = t.deepCopy();
        put(out, "DateTimeUpdated", r.fmt(st.started));
        return out;
    }

    private List<JsonObject> templatesJson(Req r, Set<Integer> ids) {
        List<JsonObject> out = new ArrayList<>();
        for (int id : ids) if (templateJson(r, id) != null) out.add(templateJson(r, id));
        return out;
    }

    // ---------------------------------------------------------------- permits

    private JsonObject visitor(Req r, boolean activate) {
        Account a = account(r);
        JsonObject j = r.j();
        State.Allowance al = null;
        for (State.Allowance x : a.allowances) {
            if (num(x.def, "PermitTypeID") == num(j, "PermitTypeID")
                    && (num(j, "PermitDurationID") == 0 || num(x.def, "PermitDurationID") == num(j, "PermitDurationID"))) al = x;
        }
        if (al == null) throw error("Permit type " + num(j, "PermitTypeID") + " can't be activated on this account.");
        JsonObject d = al.def, type = st.permitType(str(d, "TypeCode"));
        int count = Math.max(1, num(j, "DurationCount"));
        if (count < num(d, "SpanMinimum")) throw failed("At least " + num(d, "SpanMinimum") + " must be used at a time.");
        if (count > al.available) throw failed("There is not enough visitor allowance left: " + al.available + " to use.");
        String vrm = State.normVrm(str(j, "VRM"));
        checkVrm(vrm);
        int startDate = num(j, "StartDate");
        if (startDate < -1 || startDate > num(d, "StartDaysFuture")) throw failed("Choose a start within the next " + num(d, "StartDaysFuture") + " days.");
        if (startDate == -1 && !bool(d, "AllowStartImmediately")) throw failed("This permit can't start immediately.");
        ZonedDateTime now = r.now().withSecond(0).withNano(0), start = now;
        if (startDate >= 0) {
            int[] t = bool(d, "AllowTimeSelection") && !str(j, "StartTime").isEmpty() ? Pricing.time(str(j, "StartTime")) : new int[] {0, 0};
            start = now.toLocalDate().plusDays(startDate).atTime(t[0], t[1]).atZone(r.zone);
            if (start.isBefore(now)) start = now;
        }
        Stay extended = null;
        if (num(j, "ExtendStayID") != 0) {
            extended = a.stay(num(j, "ExtendStayID"));
            if (extended == null || !extended.permit || extended.allowance != al) throw error("Permit " + num(j, "ExtendStayID") + " was not found on this account.");
            start = extended.end.atZone(r.zone);
        }
        int units = count * Math.max(1, num(d, "DurationLength"));
        ZonedDateTime end;
        switch (str(d, "DurationType").toUpperCase(Locale.ROOT)) {
            case "HOUR": end = start.plusHours(units); break;
            case "WEEK": end = start.plusWeeks(units); break;
            case "MONTH": end = start.plusMonths(units); break;
            default: end = start.plusDays(units); break;
        }
        String description = count + " x " + num(d, "DurationLength") + " " + str(d, "DurationType").toLowerCase(Locale.ROOT);
        JsonObject out = o("VRM", vrm, "PermitTypeDescription", str(d, "TypeDescription"),
                "AuthorityName", str(st.authority(str(type, "AuthorityCode")), "AuthorityName"),
                "DurationCount", count, "DurationDescription", description,
                "StartDateTime", r.fmt(start.toInstant()), "EndDateTime", r.fmt(end.toInstant()),
                "StartDateFormatted", SHOW.format(start), "EndDateFormatted", SHOW.format(end),
                "AvailableToUse", al.available, "AvailableAfter", al.available - count);
        if (!activate) return out;
        Stay s = extended;
        if (s == null) {
            s = new Stay();
            s.id = st.id();
            s.permit = true;
            s.typeCode = str(d, "TypeCode");
            s.vrms.add(vrm);
            s.activeVrm = vrm;
            s.canCancel = true;
            s.cancelThreshold = 15;
            s.allowance = al;
            s.begin = start.toInstant();
            s.code = s.typeCode + "-" + s.id;
            a.stays.add(s);
        }
        s.end = end.toInstant();
        s.units += count;
        s.tariff = s.units + " x " + num(d, "DurationLength") + " " + str(d, "DurationType").toLowerCase(Locale.ROOT);
        al.available -= count;
        a.recentVisitors.remove(vrm);
        a.recentVisitors.addFirst(vrm);
        put(out, "AvailableToUse", al.available);
        put(out, "StayID", s.id);
        put(out, "ResultDescription", "The visitor permit for " + vrm + " is active from " + SHOW.format(start) + ".");
        return out;
    }

    private JsonObject permitChange(Req r) {
        Account a = account(r);
        JsonObject j = r.j();
        Stay s = a.stay(num(j, "StayId"));
        if (s == null || !s.permit) throw error("Permit " + num(j, "StayId") + " was not found on this account.");
        List<String> vrms = new ArrayList<>();
        for (String v : strs(j, "ChangeDetails")) {
            String n = State.normVrm(v);
            if (n.isEmpty()) continue;
            checkVrm(n);
            if (!vrms.contains(n)) vrms.add(n);
        }
        switch (str(j, "ChangeType").toUpperCase(Locale.ROOT).replace("_", "")) {
            case "ACTIVEVEHICLE":
                if (vrms.isEmpty() || !s.vrms.contains(vrms.get(0))) throw failed("Choose one of the permit's vehicles.");
                s.activeVrm = vrms.get(0);
                return o("ResultDescription", vrms.get(0) + " is now the active vehicle.");
            case "VEHICLES":
                if (!s.canEditVrms) throw failed("The vehicles of this permit can't be changed.");
                if (vrms.size() < s.minVehicles || vrms.size() > s.maxVehicles) {
                    throw failed("This permit needs " + s.minVehicles + " to " + s.maxVehicles + " vehicles.");
                }
                s.vrms = vrms;
                if (!vrms.contains(s.activeVrm)) s.activeVrm = vrms.get(0);
                return o("ResultDescription", "The permit's vehicles have been changed.");
            case "CANCELVISITOR":
                if (!s.canCancel || s.allowance == null) throw failed("This permit can't be cancelled.");
                if (s.begin.plus(Duration.ofMinutes(s.cancelThreshold)).isBefore(r.now)) {
                    throw failed("This permit started more than " + s.cancelThreshold + " minutes ago and can no longer be cancelled.");
                }
                s.cancelled = true;
                s.allowance.available += s.units;
                return o("ResultDescription", "The visitor permit has been cancelled and its allowance returned.");
            default:
                throw error("Unknown ChangeType \"" + str(j, "ChangeType") + "\".");
        }
    }

    // ---------------------------------------------------------------- cards and receipts

    private JsonObject createPayMethod(Req r) {
        Account a = account(r);
        a.card = validCard(r, r.j());
        JsonObject out = payMethodJson(a.card);
        put(out, "ResultDescription", "Your card has been saved.");
        return out;
    }

    private JsonObject defaultPayMethod(Req r) {
        Account a = account(r);
        if (a.card == null) throw failed("There is no default payment card on your account.");
        return payMethodJson(a.card);
    }

    private static JsonObject payMethodJson(Card c) {
        return o("NameOnCard", c.name, "CardNumber", "", "CardNumberMasked", c.masked(), "ValidFrom", "", "ValidTo", c.validTo,
                "IssueNumber", "", "Cvv", "", "MerchantCodes", c.merchants);
    }

    private JsonObject receipts(Req r) {
        Account a = account(r);
        int tab = num(r.j(), "TabIndex");
        if (tab < 0 || tab > 3) throw error("TabIndex must be 0 to 3.");
        YearMonth month = YearMonth.from(r.now());
        YearMonth from = tab == 3 ? month.minusMonths(2) : month.minusMonths(tab), to = tab == 3 ? month : from;
        Instant since = from.atDay(1).atStartOfDay(r.zone).toInstant(), until = to.plusMonths(1).atDay(1).atStartOfDay(r.zone).toInstant();
        if (tab == 2) {
            since = r.now.minus(Duration.ofDays(30));
            until = r.now.plusSeconds(1);
        }
        List<State.Invoice> list = new ArrayList<>();
        for (State.Invoice inv : a.invoices) if (!inv.at.isBefore(since) && inv.at.isBefore(until)) list.add(inv);
        list.sort(Comparator.comparing((State.Invoice inv) -> inv.at).reversed());
        List<JsonObject> out = new ArrayList<>();
        for (State.Invoice inv : list) {
            out.add(o("InvoiceID", inv.id, "InvoiceNumber", inv.number, "InvoiceType", inv.type, "DateTime", r.fmt(inv.at),
                    "TotalAmount", inv.total, "PaidAmount", inv.total, "OutstandingAmount", BigDecimal.ZERO, "RefundAmount", inv.refund));
        }
        return o("TabIndex", tab, "Invoices", out);
    }

    private JsonObject receipt(Req r) {
        Account a = account(r);
        JsonObject j = r.j();
        if (!str(j, "ReferenceType").equalsIgnoreCase("RECEIPT")) throw error("Unknown ReferenceType \"" + str(j, "ReferenceType") + "\".");
        State.Invoice inv = null;
        for (State.Invoice x : a.invoices) if (x.id == num(j, "ReferenceID")) inv = x;
        if (inv == null) throw error("Receipt " + num(j, "ReferenceID") + " was not found on this account.");
        List<String> lines = new ArrayList<>();
        lines.add("Receipt number: " + inv.number);
        lines.add("Date: " + SHOW.format(inv.at.atZone(r.zone)));
        lines.add("Type: " + (inv.type.equals("EXTENSION") ? "Stay extension" : "Parking stay"));
        lines.add("");
        lines.addAll(inv.lines);
        lines.add("");
        lines.add("Thank you for parking with us.");
        byte[] pdf = Pdf.page("Parking receipt", lines);
        return o("Data", Base64.getEncoder().encodeToString(pdf), "FileName", inv.number + ".pdf", "ContentType", "application/pdf",
                "ReferenceID", inv.id, "ReferenceType", "RECEIPT");
    }
}
