/*
 * Request body for saving a member's name, email and phone number. StandardRequest.toString turns
 * these fields into JSON using ApiClient's Gson. The getters and setters serve Java callers, and
 * each field starts as an empty string, so an unset field is sent as "".
 */
package com.obratra.android.io.Request;

public class SaveMemberDetailsRequest extends StandardRequest {

    private String forename = "";
    private String surname = "";
    private String emailAddress = "";
    private String phoneNumber = "";

    public String getForename() {
        return forename;
    }

    public void setForename(String forename) {
        this.forename = forename;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
