/*
 * Checks the JSON and Parcel forms of the request, response and object classes. Requests are
 * turned into JSON by toString, with upper camel case keys, and read back with
 * ApiClient.createGson. Parcelables are written to a Parcel, rewound and rebuilt with their
 * CREATOR. Responses are built from their fromJSONString factories. All dates are local times with
 * no zone, compared against local().
 */
package com.obratra.android.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import app.data.ApiClient;

import com.obratra.android.io.Request.PayStayCreateRequest;
import com.obratra.android.io.Response.EVSessionStatusResponse;
import com.obratra.android.io.Response.LocationsResponse;
import com.obratra.android.io.Response.LoginResponse;
import com.obratra.android.io.Response.PayStayCreateResponse;
import com.obratra.android.io.Response.TariffDetailsResponse;
import com.obratra.android.objects.ActiveItem;
import com.obratra.android.objects.Location;
import com.obratra.android.objects.PaymentMethod;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IoJsonTest {

    /**
     * Parses a timestamp with no zone in the JVM's default time zone, so the date comparisons
     * below hold only if the JSON code also uses local time without a zone.
     */
    private static Date local(String s) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(s);
    }

    @Test
    public void requestRoundTripsThroughUpperCamelJson() throws Exception {
        PayStayCreateRequest request = new PayStayCreateRequest();
        request.stayID = 7;
        request.VRM = "AB12CDE";
        request.requestToken = "token-1";
        request.tariffEndDateTime = local("2026-12-18T10:30:00");

        // toString gives the JSON body. Field names become upper camel case keys, so stayID
        // becomes StayID, while VRM keeps its capitals.
        String json = request.toString();
        assertTrue(json, json.contains("\"StayID\":7"));
        assertTrue(json, json.contains("\"VRM\":\"AB12CDE\""));
        assertTrue(json, json.contains("\"RequestToken\":\"token-1\""));
        // The date is written as local time to the second, with no zone or milliseconds.
        assertTrue(json, json.contains("\"TariffEndDateTime\":\"2026-12-18T10:30:00\""));

        PayStayCreateRequest back = ApiClient.createGson().fromJson(json, PayStayCreateRequest.class);
        assertEquals(7, back.stayID);
        assertEquals("token-1", back.requestToken);
        // The date comes back equal, because the written form keeps the seconds and the parse uses
        // the same local zone.
        assertEquals(request.tariffEndDateTime, back.tariffEndDateTime);
    }

    private static <T> T throughParcel(Parcelable written, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        written.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so rewinding to 0 lets the creator read from the
        // start.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void parcelsCarryWhatTheScreensRead() throws Exception {
        PayStayCreateRequest request = new PayStayCreateRequest();
        request.EVChargerID = 301;
        request.email = "ann@example.org";
        // BigDecimal.equals compares the scale too, so the value must come back as 2.50 and not as
        // 2.5.
        request.tariffValue = new BigDecimal("2.50");
        request.paymentMethod = new PaymentMethod();
        request.paymentMethod.cardNumberMasked = "************1111";
        PayStayCreateRequest back = throughParcel(request, PayStayCreateRequest.CREATOR);
        assertEquals(301, back.EVChargerID);
        assertEquals("ann@example.org", back.email);
        assertEquals(new BigDecimal("2.50"), back.tariffValue);
        assertEquals("************1111", back.paymentMethod.cardNumberMasked);

        // Gson maps the upper camel keys onto the lower camel fields, and the parcel must then
        // carry the array and the boolean.
        Location location = ApiClient.createGson().fromJson("{\"Category\":\"EV\",\"PaymentSchemes\":[\"CARD\"],\"HasCashless\":true}", Location.class);
        Location place = throughParcel(location, Location.CREATOR);
        assertEquals("EV", place.category);
        assertEquals("CARD", place.paymentSchemes[0]);
        assertTrue(place.hasCashless);

        ActiveItem item = ActiveItem.fromJSONString("{\"StayID\":5,\"StayItemDetails\":[{\"DateStart\":\"2026-12-18T09:00:00\",\"DateEnd\":\"2026-12-18T11:30:00\"}]}");
        ActiveItem stay = throughParcel(item, ActiveItem.CREATOR);
        assertEquals(1, stay.stayItemDetails.length);
        // The detail's description is compared across the parcel instead of each date, so every
        // field that description reads has to be carried.
        assertEquals(item.stayItemDetails[0].description(), stay.stayItemDetails[0].description());
    }

    @Test
    public void parsesTheResponsesTheJobsReadFrom() throws Exception {
        LoginResponse login = LoginResponse.fromJSONString("{\"Result\":\"SUCCESS\",\"ResultDescription\":\"\","
                + "\"LoginResult\":\"SUCCESS\",\"LoginToken\":\"tok\",\"MemberDetails\":{\"Forename\":\"Ann\","
                + "\"Surname\":\"Lee\",\"Email\":\"ann@example.org\",\"MemberNumber\":\"07700900123\"}}");
        assertEquals("SUCCESS", login.result);
        assertEquals("SUCCESS", login.loginResult);
        assertEquals("tok", login.loginToken);
        // getDisplayName joins the forename and the surname with a space.
        assertEquals("Ann Lee", login.memberDetails.getDisplayName());
        assertEquals("ann@example.org", login.memberDetails.email);

        LocationsResponse locations = LocationsResponse.fromJSONString("{\"Result\":\"SUCCESS\",\"RequestType\":\"NEAR\","
                + "\"Locations\":[{\"LocationID\":5,\"LocationCode\":\"L5\",\"Latitude\":52.6,\"Longitude\":1.3,\"ShowOnMap\":true},"
                + "{\"LocationID\":6,\"LocationCode\":\"L6\",\"ShowOnMap\":false}],\"ActiveStayLocationIDs\":[5]}");
        assertEquals("NEAR", locations.requestType);
        assertEquals(2, locations.locations.length);
        // A delta of 0 requires exactly the same double.
        assertEquals(52.6, locations.locations[0].latitude, 0);
        // getShowOnMapLocations keeps only entries with ShowOnMap true, so of the two only L5
        // remains.
        assertEquals(1, locations.getShowOnMapLocations().length);
        assertEquals("L5", locations.getShowOnMapLocations()[0].locationCode);
        assertEquals(5, locations.activeStayLocationIDs[0]);

        TariffDetailsResponse tariffs = TariffDetailsResponse.fromJSONString("{\"Result\":\"SUCCESS\","
                + "\"Tariffs\":[{\"TariffID\":3,\"TariffType\":\"BAND\",\"Duration\":60,\"TariffValue\":1.50,"
                + "\"EndDateTime\":\"2026-12-18T11:30:00\"}],\"PriceRangeMessage\":\"From 1.50\","
                + "\"NextTariffDateTime\":\"2026-12-19T08:00:00\"}");
        assertEquals(3, tariffs.tariffs[0].tariffID);
        assertEquals(60, tariffs.tariffs[0].duration);
        // Tariff end times and the next tariff time are parsed as local time.
        assertEquals(local("2026-12-18T11:30:00"), tariffs.tariffs[0].endDateTime);
        assertEquals("From 1.50", tariffs.priceRangeMessage);
        assertEquals(local("2026-12-19T08:00:00"), tariffs.nextTariffDateTime);

        PayStayCreateResponse paid = PayStayCreateResponse.fromJSONString("{\"Result\":\"SUCCESS\",\"StayID\":42,"
                + "\"EVSessionID\":9,\"TemplateID\":0,\"LoginToken\":\"\",\"StayItem\":{\"StayID\":42,"
                + "\"DateTimeEndStay\":\"2026-12-18T11:30:00\",\"Vehicle\":{\"VRM\":\"AB12CDE\"}}}");
        assertEquals(42, paid.stayID);
        assertEquals(9, paid.EVSessionID);
        // The nested StayItem and its Vehicle are parsed into their own objects.
        assertEquals("AB12CDE", paid.stayItem.vehicle.VRM);
        assertEquals(local("2026-12-18T11:30:00"), paid.stayItem.dateTimeEndStay);

        PayStayCreateResponse challenge = PayStayCreateResponse.fromJSONString("{\"Result\":\"THREED_CHALLENGE\","
                + "\"ThreeDRequestDetails\":{\"Body\":\"<html></html>\",\"ResponseUrlSuffix\":\"complete\","
                + "\"PaymentID\":\"p1\",\"MD\":\"a+b\"}}");
        assertEquals("THREED_CHALLENGE", challenge.result);
        assertEquals("<html></html>", challenge.threeDRequestDetails.getBody());
        assertEquals("complete", challenge.threeDRequestDetails.getResponseUrlSuffix());
        // toThreeDResponse copies the payment id and form-encodes MD, so the plus in a+b becomes
        // %2B.
        assertEquals("p1", challenge.threeDRequestDetails.toThreeDResponse().getPaymentID());
        assertEquals("a%2Bb", challenge.threeDRequestDetails.toThreeDResponse().getMD());

        // This response is built through its CREATOR's fromJSONString instead of a static factory.
        EVSessionStatusResponse status = EVSessionStatusResponse.CREATOR.fromJSONString(
                "{\"Result\":\"SUCCESS\",\"StatusResponseType\":\"PENDING\"}");
        assertNotNull(status);
        assertEquals("PENDING", status.getStatusResponseType());
    }
}
