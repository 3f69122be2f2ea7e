/*
 * Request pairing a new password with a login token, both empty by default.
 */
package com.obratra.android.io.Request;

public class PasswordUpdateRequest extends StandardRequest {

    public String newPassword = "";
    public String loginToken = "";

}
