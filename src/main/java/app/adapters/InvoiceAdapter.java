package app.adapters;

import callback.InvoiceClickListener;
import callback.SettingsHost;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;
import com.obratra.android.objects.DeviceInfo;
import com.obratra.android.objects.Invoice;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Recycler view adapter for the applications invoices. Each item displays the
 * invoice number, date and total amount.
 *
 */
public class InvoiceAdapter extends BaseListAdapter {
    private Context context = null;                 // Context actively in use.
    private Invoice[] invoices = null;             // Items to display in the list adapter.
    private InvoiceClickListener listener = null;   // Listener for invoice list events.
    private SettingsHost controller = null;                 // Settings controller.


    /**
     * Display the list adapter for the context specified. Create an adapter for the
     * invoices supplied.
     *
     * @param   context         Context actively in use.
     * @param   invoices        Invoices to be displayed.
     * @param   listener        Listener for invoice clicks.
     */
    public InvoiceAdapter(Context context, Invoice[] invoices, InvoiceClickListener listener) {
        this.context = context; this.invoices = invoices; this.listener = listener;
    }


    /**
     * Handle an invoice click. Pass the selected invoice to the registered
     * listener.
     *
     * @param   invoice         Invoice selected.
     * @param   view            View that was clicked.
     */
    private void onInvoiceClick(Invoice invoice, View view) {

        // Pass the selected invoice to the registered listener.
        this.listener.onInvoiceClicked(invoice);

    } // onInvoiceClick()


    /**
     * Return the number of invoices in the list.
     *
     * @return  Number of invoices.
     */
    @Override
    public int getItemCount() {

        // Check if no invoices are supplied.
        if(this.invoices == null) return 0;

        // Return the number of invoices in the list.
        return this.invoices.length;

    } // getItemCount()


    /**
     * Called by RecyclerView to display the data at the specified position. This
     * method should update the contents of the ViewHolder.itemView to reflect the item at
     * the given position.
     *
     * @param holder            Holder for the viewing item.
     * @param position          Position of the item in the view.
     * @see RecyclerView.Adapter#onBindViewHolder
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // Bind to the view to the item.
        final InvoiceAdapter.ViewHolder viewHolder = (InvoiceAdapter.ViewHolder) holder;

        // Retrieve the invoice for this position.
        final Invoice invoice = this.invoices[position];

        // Alternate the background color for odd and even positions.
        if((position % 2) != 0) {

            // Highlight a secondary color.
            viewHolder.container.setBackgroundColor(this.context.getColor(R.color.center_small));

        } else {

            // Highlight a primary color.
            viewHolder.container.setBackgroundColor(this.context.getColor(R.color.primary_small));

        } // Alternate the background color for odd and even positions.

        // Check if the invoice number field is supplied.
        if(viewHolder.numberView != null) {

            // Display the invoice number for this invoice.
            viewHolder.numberView.setText(invoice.invoiceNumber);

        } // Check if the invoice number field is supplied.

        // Check if the date field is supplied.
        if(viewHolder.dateView != null) {

            // Create a date time formatter for display.
            final String sdfDateTime = String.format("%s %s", "dd/MM/yy", "HH:mm");
            DateFormat dateFormatter = new SimpleDateFormat(sdfDateTime, DeviceInfo.getApplicationLocale(this.context));

            // Display the date time for this invoice.
            viewHolder.dateView.setText(dateFormatter.format(invoice.dateTime));

        } // Check if the date field is supplied.

        // Check if the amount field is supplied.
        if(viewHolder.amountView != null) {

            // Display the cost for this invoice.
            final String totalAmount = String.format("%s%s", "\u00a3", invoice.totalAmount);
            viewHolder.amountView.setText(totalAmount);

        } // Check if the amount field is supplied.

        // Check if the listener is registered.
        if(this.listener != null) {

            // Check if the item was clicked.
            viewHolder.itemView.setOnClickListener( view -> onInvoiceClick(invoice, view) );

        } // Check if the listener is registered.

        // Animate the invoice item.
        InvoiceAdapter.this.animateItem(this.context, viewHolder.itemView, position);

    } // onBindViewHolder()


    /**
     * Called when a new view is needed to display an item. This method creates the item view
     * and holds it in the returned view holder. This method is called by the RecyclerView
     * when building the initial collection of views to be displayed.
     *
     */
    @NonNull
    @Override
    public InvoiceAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflate the view for the item.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.invoice_item, parent, false);

        // Create the holder for this item.
        InvoiceAdapter.ViewHolder holder = new InvoiceAdapter.ViewHolder(view);

        // Return the initialized holder.
        return holder;

    } // onCreateViewHolder()


    /**
     * Provide a reference to the views for each data item to eliminate the need for frequent use of
     * findViewById() calls. This member class holds the container, invoice number, date and
     * amount views.
     *
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout container = null;
        public TextView numberView = null;
        public TextView dateView = null;
        public TextView amountView = null;


        /**
         * Create a new view holder for an invoice. This holder displays the
         * invoice number, date & time and amount.
         *
         * @param   view    View actively in use.
         */
        public ViewHolder(View view) {

            // Initialize the view holder and item fields.
            super(view);

            // Retrieve and store the views.
            this.container = view.findViewById(R.id.constraintLayout_invoice);
            this.numberView = view.findViewById(R.id.textView_invoiceNumber);
            this.dateView = view.findViewById(R.id.textView_invoiceDate);
            this.amountView = view.findViewById(R.id.textView_amount);

        } // ViewHolder()

    } // ViewHolder

} // InvoiceAdapter class
