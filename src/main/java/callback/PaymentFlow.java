/*
 * Contract for a multi-step payment screen: the PaymentStep enum names the stages that
 * setPaymentStep can switch to, and the getters expose the tariff end date and price, the payment
 * reference, the creation details and the Location that those steps share.
 */
package callback;

import com.obratra.android.io.Response.TariffEndDateAndPriceResponse;
import com.obratra.android.objects.Location;
import com.obratra.android.objects.PayStayCreateDetails;

public interface PaymentFlow {
    enum PaymentStep
    {
        PayNow,
        PayWithCard,
        PayWithCardConfirm,
        PayWithApplePay,
        PayWithAndroidPay,
        ConfirmCancel,
        PaymentsOnAccount
    }

    void setPaymentStep(PaymentStep step);
    void setTariffEndDateAndPrice(TariffEndDateAndPriceResponse response);
    TariffEndDateAndPriceResponse getTariffEndDateAndPrice();
    String getPaymentReference();
    PayStayCreateDetails getCreateDetails();
    Location getLocation();

}
