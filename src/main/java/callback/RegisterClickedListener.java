/*
 * Callback fired when registration is requested with the entered mobile number.
 */
package callback;

public interface RegisterClickedListener {
    void onRegisterClicked(String mobileNumber);
}
