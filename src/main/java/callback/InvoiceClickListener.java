/*
 * Callback that passes the clicked Invoice object to its implementer.
 */
package callback;

import com.obratra.android.objects.Invoice;

public interface InvoiceClickListener {
    void onInvoiceClicked(Invoice invoice);
}
