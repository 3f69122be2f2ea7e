/*
 * Callback for a created stay's id with its account flag and mobile number, for favourite changes,
 * and for closed location information.
 */
package callback;

public interface StayEventListener {
    void onStayCreated(int stayId, boolean createAccount, String mobileNumber);
    void onFavouriteChanged();
    void onLocationInformationClosed();
}
