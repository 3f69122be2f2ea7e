/*
 * Stand-in for the app's server (see StubServer): tariffs, times and prices.
 *
 * A location's tariffs (data.json "Tariffs") are bands: TariffID, Duration in minutes (-1 = until
 * the end of the tariff's window, sent with TimeActiveTo), Value in pounds, an optional window of
 * the day From/To (device-local "HH:mm", default all day) and an optional Repeat n, which offers
 * the band 1..n times under one TariffID with Multiplier 1..n (Duration and Value times n). A band
 * is offered when the stay's start time of day falls in its window. Price = Value x max(1,Multiplier)
 * + the location's ProcessingFee (only when the value is not zero) + its SMSReminderFee when a
 * reminder is asked for; discounts (PERCENT or FIXED off the tariff value, SURCHARGE added) apply
 * by VRM and product (CASHLESS for full accounts, CASHLESSCASUAL for casual pay-stays). inf.: an EV
 * charge is billed after charging, so EVMaxCost (CostPerUnit x MaxUnits) is reported, not added.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static server.Wire.*;

final class Pricing {
    private Pricing() { }

    record Option(JsonObject tariff, int tariffId, int duration, int multiplier, BigDecimal value, String activeTo) { }

    static final class Quote {
        BigDecimal tariffValue, processing, sms, discount = BigDecimal.ZERO, price, after, evMax = BigDecimal.ZERO;
        final JsonArray discounts = new JsonArray();
        JsonObject block;
        ZonedDateTime start, end;
        Option option;
    }

    static int minuteOfDay(String hhmm, int fallback) {
        if (hhmm == null || hhmm.isBlank()) return fallback;
        int[] t = time(hhmm);
        return t[0] * 60 + t[1];
    }

    /** Hour and minute from "HH:mm" (or "h:mm AM"); 24:00 is the end of the day. */
    static int[] time(String text) {
        Matcher m = Pattern.compile("(\\d{1,2})[:.](\\d{2})\\s*([AaPp][Mm])?").matcher(text == null ? "" : text);
        if (!m.find()) throw error("The time \"" + text + "\" is not in HH:mm form.");
        int h = Integer.parseInt(m.group(1)), min = Integer.parseInt(m.group(2));
        if (m.group(3) != null) h = h % 12 + (m.group(3).equalsIgnoreCase("PM") ? 12 : 0);
        if (h > 24 || min > 59 || (h == 24 && min > 0)) throw error("The time \"" + text + "\" is not a time of day.");
        return new int[] {h, min};
    }

    static String hhmm(int minuteOfDay) {
        return String.format("%02d:%02d", minuteOfDay / 60, minuteOfDay % 60);
    }

    /** The tariff options of a location for a stay starting (or an extension continuing) at start. */
    static List<Option> options(JsonObject loc, ZonedDateTime start, boolean extending) {
        List<Option> out = new ArrayList<>();
        int at = start.getHour() * 60 + start.getMinute();
        for (JsonObject t : objs(loc, "Tariffs")) {
            int from = minuteOfDay(str(t, "From"), 0), to = minuteOfDay(str(t, "To"), 1440);
            if (at < from || at >= to) continue;
            BigDecimal unit = money(t, "Value");
            // inf.: a free period is for the start of a stay only, so extensions don't offer it
            if (extending && unit.signum() == 0) continue;
            int repeat = Math.max(1, num(t, "Repeat")), duration = num(t, "Duration");
            String activeTo = to == 1440 ? "" : hhmm(to);
            for (int m = 1; m <= repeat; m++) {
                out.add(new Option(t, num(t, "TariffID"), duration < 0 ? duration : duration * m, m,
                        unit.multiply(BigDecimal.valueOf(m)), activeTo));
                if (duration < 0) break;
            }
        }
        return out;
    }

    /**
     * The option the app picked: by TariffID and Multiplier when a multiplier is sent, else by
     * Duration (a new pay-stay carries no multiplier), else the first band of that tariff.
     */
    static Option find(JsonObject loc, ZonedDateTime start, boolean extending, int tariffId, int duration, int multiplier) {
        for (Option o : options(loc, start, extending)) {
            if (o.tariffId != tariffId) continue;
            if (multiplier > 0 ? o.multiplier == multiplier : duration == 0 || o.duration == duration) return o;
        }
        throw error("That tariff is not available at the chosen time.");
    }

    static ZonedDateTime end(Option o, ZonedDateTime start) {
        if (o.duration > 0) return start.plusMinutes(o.duration);
        int to = minuteOfDay(str(o.tariff, "To"), 1440);
        return start.toLocalDate().atStartOfDay(start.getZone()).plusMinutes(to);
    }

    /**
     * The start of a stay: StartDay -1 = now, 0 = today, n = n days ahead, -k = k-1 days ago (the
     * app's "when" options), at HourOfDay:Minute device-local. Today at a time already past is now.
     */
    static ZonedDateTime start(Req r, JsonObject loc, int startDay, int hour, int minute) {
        ZonedDateTime now = r.now().withSecond(0).withNano(0);
        if (startDay == -1) return now;
        if (startDay > num(loc, "StartDaysFuture")) {
            throw failed("Parking here can be paid for at most " + num(loc, "StartDaysFuture") + " days ahead.");
        }
        if (startDay < -1 && -startDay - 1 > num(loc, "StartDaysAgo")) throw failed("Parking here can't be paid for that far back.");
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) throw error("HourOfDay and Minute must be a time of day.");
        LocalDate day = startDay >= 0 ? now.toLocalDate().plusDays(startDay) : now.toLocalDate().minusDays(-startDay - 1);
        ZonedDateTime s = day.atTime(hour, minute).atZone(r.zone);
        return startDay == 0 && s.isBefore(now) ? now : s;
    }

    /** The next time after start at which some tariff of the location applies, or null. */
    static ZonedDateTime nextTariff(JsonObject loc, ZonedDateTime start) {
        ZonedDateTime best = null;
        for (int d = 0; d <= num(loc, "StartDaysFuture") + 1; d++) {
            for (JsonObject t : objs(loc, "Tariffs")) {
                ZonedDateTime c = start.toLocalDate().plusDays(d).atStartOfDay(start.getZone()).plusMinutes(minuteOfDay(str(t, "From"), 0));
                if (c.isAfter(start) && (best == null || c.isBefore(best))) best = c;
            }
        }
        return best;
    }

    static Quote quote(State st, JsonObject loc, Option o, ZonedDateTime start, String vrm, String product,
                       boolean reminder, JsonObject charger) {
        Quote q = new Quote();
        q.option = o;
        q.start = start;
        q.end = end(o, start);
        q.tariffValue = o.value;
        q.processing = o.value.signum() == 0 ? BigDecimal.ZERO : money(loc, "ProcessingFee");
        q.sms = reminder ? money(loc, "SMSReminderFee") : BigDecimal.ZERO;
        q.price = q.tariffValue.add(q.processing).add(q.sms);
        BigDecimal running = q.price;
        for (JsonObject d : objs(loc, "Discounts")) {
            List<String> vrms = strs(d, "VRMs"), products = strs(d, "Products");
            if (!vrms.isEmpty() && !vrms.contains(vrm)) continue;
            if (!products.isEmpty() && !products.contains(product)) continue;
            String type = str(d, "CalculationType");
            BigDecimal amount = money(d, "CalculationAmount"), off;
            switch (type) {
                case "PERCENT": off = q.tariffValue.multiply(amount).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP); break;
                case "FIXED": off = amount.min(q.tariffValue); break;
                case "SURCHARGE": off = amount.negate(); break;
                default: continue;
            }
            if (off.signum() == 0) continue;
            BigDecimal out = running.subtract(off).max(BigDecimal.ZERO);
            q.discounts.add(o("DiscountDetailId", num(d, "DiscountDetailId"), "AuthorityCode", str(loc, "AuthorityCode"),
                    "DiscountName", str(d, "DiscountName"), "NumberAvailable", 0, "ApplicationType", "AUTOMATIC",
                    "CalculationType", type, "CalculationAmount", dbl(d, "CalculationAmount"),
                    "AlertType", off.signum() > 0 ? "INFO" : "WARNING", "Blocked", false,
                    "PriceIn", running.doubleValue(), "PriceOut", out.doubleValue(),
                    "DiscountHTML", "<b>" + str(d, "DiscountName") + "</b> " + (off.signum() > 0 ? "-" : "+") + pounds(off)));
            q.discount = q.discount.add(off);
            running = out;
        }
        q.after = q.price.subtract(q.discount).max(BigDecimal.ZERO);
        q.block = st.block(vrm);
        if (charger != null) q.evMax = money(charger, "CostPerUnit").multiply(BigDecimal.valueOf(num(charger, "MaxUnits")));
        return q;
    }

    /** A Tariff as the app's duration spinner reads it. */
    static JsonObject tariffJson(Req r, JsonObject loc, Option o, ZonedDateTime start, boolean extending, JsonObject charger) {
        ZonedDateTime end = end(o, start);
        BigDecimal fee = o.value.signum() == 0 ? BigDecimal.ZERO : money(loc, "ProcessingFee"), sms = money(loc, "SMSReminderFee");
        BigDecimal ev = charger == null ? null : money(charger, "CostPerUnit").multiply(BigDecimal.valueOf(num(charger, "MaxUnits")));
        return o("TariffType", "BAND", "Duration", o.duration, "TariffValue", o.value, "TimeActiveTo", o.activeTo,
                "ComboText", "", "TariffValueFormatted", pounds(o.value),
                "HasTariffPriceRange", bool(loc, "HasTariffPriceRange"), "PriceRangeMessage", str(loc, "PriceRangeMessage"),
                "ProcessingFeeFormatted", pounds(fee), "SMSReminderFeeFormatted", pounds(sms),
                "AllowSMSReminder", sms.signum() > 0, "ProcessingFee", fee, "SMSReminderFee", sms,
                "ActualDuration", (int) Duration.between(start, end).toMinutes(), "TariffID", o.tariffId,
                "Multiplier", o.multiplier, "EndDateTime", r.fmt(end.toInstant()), "Extending", extending,
                "EVMaxCostFormatted", ev == null ? "" : pounds(ev));
    }

    /** The tariff board (Location.TariffDetails), computed from the tariffs. */
    static JsonArray board(JsonObject loc) {
        JsonArray rows = new JsonArray();
        for (JsonObject t : objs(loc, "Tariffs")) {
            boolean allDay = str(t, "From").isEmpty() && str(t, "To").isEmpty();
            String heading = allDay ? "Every day, all day"
                    : "Every day, " + hhmm(minuteOfDay(str(t, "From"), 0)) + " to " + hhmm(minuteOfDay(str(t, "To"), 1440));
            int duration = num(t, "Duration"), repeat = num(t, "Repeat");
            BigDecimal value = money(t, "Value");
            String text = duration < 0 ? "Until " + hhmm(minuteOfDay(str(t, "To"), 1440))
                    : repeat > 1 ? "Per " + (duration == 60 ? "hour" : durationText(duration)) + " (up to " + durationText(duration * repeat) + ")"
                    : durationText(duration);
            rows.add(o("Heading", heading, "Duration", text, "TariffValue", value,
                    "PriceDescription", value.signum() == 0 ? "Free" : ""));
        }
        return rows;
    }

    static String durationText(int minutes) {
        if (minutes < 0) return "Until the end of the day";
        if (minutes % 1440 == 0 && minutes > 0) return plural(minutes / 1440, "day");
        String h = minutes >= 60 ? plural(minutes / 60, "hour") : "";
        String m = minutes % 60 != 0 ? plural(minutes % 60, "minute") : "";
        return (h + " " + m).trim();
    }

    private static String plural(int n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s");
    }
}
