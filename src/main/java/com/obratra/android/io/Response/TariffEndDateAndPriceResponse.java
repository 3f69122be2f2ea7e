/*
 * Holds one tariff quote decoded from JSON by the Gson instance that ApiClient.createGson builds.
 * Each amount comes both as a double and as a ready-to-show formatted string. The quote also
 * carries discounts, vehicle lookup details, durations, a start time, and a blocked flag with its
 * title and body text.
 */
package com.obratra.android.io.Response;

import app.data.ApiClient;

import com.obratra.android.objects.Discount;
import com.obratra.android.objects.Vehicle;

import java.util.Date;

public class TariffEndDateAndPriceResponse extends StandardResponse {

    public double price = 0;
    public String priceFormatted = "";
    public double priceAfterDiscounts = 0;
    public String priceAfterDiscountsFormatted = "";
    public double discountAmount = 0;
    public String discountAmountFormatted = "";
    public double processingFee = 0;
    public String processingFeeFormatted = "";
    public double SMSFee = 0;
    public String SMSFeeFormatted = "";
    public double tariffValue = 0;
    public String tariffValueFormatted = "";
    public double EVMaxCost = 0;
    public String EVMaxCostFormatted = "";
    public String startDateFormatted = "";
    public String endDateFormatted = "";
    public String returnMessage = "";
    public String bankStatementNarrative = "";
    public Discount[] discounts = null;
    public Vehicle vehicleLookupDetails = null;
    public int duration = 0;
    public String durationDescription = "";
    public int purchasedDuration = 0;
    public Date startDateTime = null;
    public boolean isBlocked = false;
    public String blockedResourceTitle = "";
    public String blockedResourceBody = "";
    public String surchargeAmountFormatted = "";

    /**
     * Any exception thrown while parsing, such as on malformed JSON, is swallowed and gives null.
     * Gson also returns null for null or empty input, so callers must check for null.
     */
    public static TariffEndDateAndPriceResponse fromJSONString(String responseString) {
        try {
            return ApiClient.createGson().fromJson(responseString, TariffEndDateAndPriceResponse.class);
        } catch (Exception ex) {
            return null;
        }
    }
}
