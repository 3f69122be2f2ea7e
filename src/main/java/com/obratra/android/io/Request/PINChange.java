/*
 * Request with PIN change details. changeType starts empty, and CHANGE and FORGOTTEN are the two
 * preset values offered for it.
 */
package com.obratra.android.io.Request;

public class PINChange extends StandardRequest {

    public static String CHANGE_TYPE_CHANGE = "CHANGE";
    public static String CHANGE_TYPE_FORGOTTEN = "FORGOTTEN";

    public String changeType = "";
    public String currentPIN = "";
    public String newPIN = "";
    public String vehicleRegistration = "";
    public String username = "";

}
