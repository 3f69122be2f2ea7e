/*
 * Request for a stay's details by item type; extend tariffs are not requested unless
 * getExtendTariffs is set.
 */
package com.obratra.android.io.Request;

public class PermitDetailsRequest extends StandardRequest {

    public int stayID = 0;
    public String itemType = "";
    public boolean getExtendTariffs = false;

}
