/*
 * Callbacks after a stay payment: create an account, view the ticket, or dismiss.
 */
package callback;

public interface StayPaymentListener {
    void onCreateAccount(int stayId);
    void onViewTicket(int stayId);
    void onDismiss();
}
