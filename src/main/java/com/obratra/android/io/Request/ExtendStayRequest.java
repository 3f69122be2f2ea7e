/*
 * Request carrying one stay ID, which defaults to 0.
 */
package com.obratra.android.io.Request;

public class ExtendStayRequest extends StandardRequest {

    public int stayId = 0;

}
