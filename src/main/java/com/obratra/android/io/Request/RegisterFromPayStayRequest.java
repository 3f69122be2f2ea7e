/*
 * Request carrying phone, email and password, all empty by default.
 */
package com.obratra.android.io.Request;

public class RegisterFromPayStayRequest extends StandardRequest {

    public String phoneNumber = "";
    public String emailAddress = "";
    public String password = "";

}
