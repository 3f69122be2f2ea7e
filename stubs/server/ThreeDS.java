/*
 * Stand-in for the app's server (see StubServer): 3-D Secure for cards that data.json marks
 * ("ThreeDS": true), with the card issuer's challenge pages served by the stand-in itself.
 *
 * inf. (the app doesn't settle the wire form of ThreeDRequestDetails; this is the plain reading):
 *   THREED_CHALLENGE replies carry ThreeDRequestDetails {Body, ResponseUrlSuffix, AcsUrl, ReturnUrl,
 *   MD, PaymentID, PaymentHash, SessionData, CReq}. Body is HTML for the app's WebView: a form that
 *   posts MD and CReq to AcsUrl (http://127.0.0.1:PORT/threeds-acs). That page asks to approve or
 *   decline and posts MD and Action=APPROVE|DECLINE to ReturnUrl (/threeds-complete), whose last
 *   path segment "threeds-complete" is ResponseUrlSuffix. The return page holds the hidden inputs the
 *   app reads: hidStatus (SUCCESS|FAIL), cres, PaRes (empty: this is 3-D Secure 2) and MD.
 *   The app then resubmits the pay-stay with ThreeDResponseDetails {SessionData, CRes, PARes, MD,
 *   PaymentID, PaymentHash} (CRes/PARes/MD URL-encoded). It is accepted when MD names an approved,
 *   unused challenge for the same card and CRes matches; PaymentHash is checked when sent.
 */
package server;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import static server.Wire.*;

final class ThreeDS {
    private ThreeDS() { }

    static final String ACS_PATH = "/threeds-acs";
    static final String RETURN_PATH = "/threeds-complete";
    static final String SUFFIX = "threeds-complete";

    static boolean isPage(String path) {
        return path.equals(ACS_PATH) || path.equals(RETURN_PATH);
    }

    /** Opens a challenge for a card payment and returns its ThreeDRequestDetails. */
    static JsonObject challenge(State st, String cardNumber, BigDecimal amount) {
        State.Challenge c = new State.Challenge();
        c.md = "MD" + st.randomHex(12);
        c.paymentId = String.valueOf(st.id());
        c.hash = st.randomHex(16);
        c.sessionData = st.randomHex(8);
        c.cardNumber = cardNumber;
        c.amount = pounds(amount);
        c.cres = base64("{\"acsTransID\":\"" + st.randomHex(8) + "\",\"messageType\":\"CRes\",\"messageVersion\":\"2.2.0\",\"transStatus\":\"Y\"}");
        st.challenges.put(c.md, c);
        String creq = base64("{\"messageType\":\"CReq\",\"messageVersion\":\"2.2.0\",\"threeDSServerTransID\":\"" + c.paymentId + "\"}");
        String acs = st.baseUrl + ACS_PATH;
        c.returnUrl = st.baseUrl + RETURN_PATH;
        String body = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>Card check</title></head><body onload=\"document.getElementById('challenge').submit()\">"
                + "<p>Checking your card with its issuer...</p>"
                + "<form id=\"challenge\" method=\"post\" action=\"" + esc(acs) + "\">"
                + hidden("MD", c.md) + hidden("creq", creq) + hidden("TermUrl", c.returnUrl)
                + "<noscript><button type=\"submit\">Continue</button></noscript></form></body></html>";
        return o("Body", body, "ResponseUrlSuffix", SUFFIX, "AcsUrl", acs, "ReturnUrl", c.returnUrl, "MD", c.md,
                "PaymentID", c.paymentId, "PaymentHash", c.hash, "SessionData", c.sessionData, "CReq", creq);
    }

    /** Accepts the app's ThreeDResponseDetails for this card, or throws FAILED. */
    static void verify(State st, JsonObject td, String cardNumber) {
        State.Challenge c = st.challenges.get(decode(str(td, "MD")));
        if (c == null || c.used) throw failed("The card check has expired. Please try the payment again.");
        String cres = str(td, "CRes"), hash = str(td, "PaymentHash");
        if (!c.approved || !(c.cres.equals(decode(cres)) || c.cres.equals(cres))) throw failed("The card issuer did not confirm the payment.");
        if (!hash.isEmpty() && !hash.equals(c.hash)) throw failed("The card check does not belong to this payment.");
        if (!c.cardNumber.equals(cardNumber)) throw failed("The card check was made for another card.");
        c.used = true;
    }

    /** The issuer's pages: the challenge (ACS_PATH) and the return page (RETURN_PATH). */
    static String page(State st, String path, Map<String, String> form) {
        State.Challenge c = st.challenges.get(form.getOrDefault("MD", ""));
        if (path.equals(ACS_PATH)) {
            if (c == null || c.used) return html("Card check", "<p>This card check is unknown or has expired.</p>");
            String last4 = c.cardNumber.substring(Math.max(0, c.cardNumber.length() - 4));
            return html("Confirm your payment", "<h1>Confirm your payment</h1>"
                    + "<p>Amount: " + esc(c.amount) + "</p><p>Card ending " + esc(last4) + "</p>"
                    + "<form method=\"post\" action=\"" + esc(c.returnUrl) + "\">" + hidden("MD", c.md)
                    + "<button type=\"submit\" id=\"approve\" name=\"Action\" value=\"APPROVE\">Approve</button> "
                    + "<button type=\"submit\" id=\"decline\" name=\"Action\" value=\"DECLINE\">Decline</button></form>");
        }
        boolean ok = c != null && !c.used && "APPROVE".equalsIgnoreCase(form.getOrDefault("Action", ""));
        if (c != null && !c.used) c.approved = ok;
        return html("Card check", "<p>" + (ok ? "Payment approved. Returning to the app..." : "The payment was not approved.") + "</p>"
                + "<input type=\"hidden\" id=\"hidStatus\" value=\"" + (ok ? "SUCCESS" : "FAIL") + "\">"
                + "<input type=\"hidden\" id=\"cres\" value=\"" + (ok ? esc(c.cres) : "") + "\">"
                + "<input type=\"hidden\" id=\"PaRes\" value=\"\">"
                + "<input type=\"hidden\" id=\"MD\" value=\"" + (c == null ? "" : esc(c.md)) + "\">");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>"
                + esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String base64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
