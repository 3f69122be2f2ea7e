/*
 * Login reply with a result and its description, a token, and member details, which stay null when
 * absent. fromJSONString returns null when parsing fails.
 */
package com.obratra.android.io.Response;

import app.data.ApiClient;

public class LoginResponse extends StandardResponse {

    public String loginResult = "";
    public String loginResultDescription = "";
    public String loginToken = "";
    public Member memberDetails = null;

    public static class Member {
        public String forename = "";
        public String surname = "";
        public String email = "";
        public String memberNumber = "";

        public String getDisplayName() {
            // Joins the two names with one space, so forename "Jo" with an empty surname gives "Jo
            // " with a trailing space.
            return forename + " " + surname;
        }
    }

    public static LoginResponse fromJSONString(String json) {
        try {
            return ApiClient.createGson().fromJson(json, LoginResponse.class);
        } catch (Exception e) {
            return null;
        }
    }
}
