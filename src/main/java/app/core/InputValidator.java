package app.core;

import android.util.Patterns;

/**
 * Checks of the values typed into the forms.
 */
public abstract class InputValidator {

    /**
     * A UK vehicle registration mark: two to seven letters and digits, at least one of each;
     * spaces are ignored.
     */
    public static boolean isValidVrm(String vrm) {
        return vrm.replace(" ", "").matches("(?i)(?=.*[A-Z])(?=.*[0-9])[A-Z0-9]{2,7}");
    }

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * A phone number: 10 to 15 digits, optionally after a '+'; spaces, dashes and brackets are
     * ignored.
     */
    public static boolean isValidPhone(String phone) {
        return phone.replaceAll("[\\s()-]", "").matches("\\+?[0-9]{10,15}");
    }

    /**
     * A UK mobile number (07..., +447... or 00447..., eleven digits in the national form);
     * spaces and dashes are ignored.
     */
    public static boolean isValidMobile(String mobile) {
        return mobile.replaceAll("[\\s-]", "").matches("(0|\\+44|0044)7[0-9]{9}");
    }

    /**
     * The phone number of a new account: the same rule as isValidPhone.
     */
    public static boolean isValid(String phone) {
        return isValidPhone(phone);
    }
}
