/*
 * Request body for a tariff's end date and price. Numeric ids default to 0, startDay to -1 and the
 * strings to empty.
 */
package com.obratra.android.io.Request;

public class TariffEndDateAndPriceRequest extends StandardRequest {

    public int stayId = 0;
    public int locationID = 0;
    public int tariffID = 0;
    public int durationMultiplier = 0;
    public int vehicleID = 0;
    public int EVChargerID = 0;
    public int startDay = -1;
    public String productCode = "";
    public String VRM = "";
    public String timeString = "";
    public boolean reminder = false;

}
