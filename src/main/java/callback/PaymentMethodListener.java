/*
 * Callback that receives a newly created PaymentMethod and lets the caller switch which
 * AccountScreen the implementer shows through setContent.
 */
package callback;

import com.obratra.android.objects.PaymentMethod;

public interface PaymentMethodListener {
    void onPaymentMethodCreated(PaymentMethod paymentMethod);

    enum AccountScreen
    {
        SettingsList,
        PaymentManagement,
        VehicleManagement,
        AccountRequired,
        ChangePassword,
        CloseAccount,
        PersonalDetails
    }

    void setContent(AccountScreen screen);

}
