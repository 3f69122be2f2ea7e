package app.adapters;

import app.core.ViewAnimations;

import callback.PaymentMethodListener;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;
import com.obratra.android.objects.PaymentMethod;

/**
 * Recycler view adapter displaying the default payment method together with a
 * button to change it.
 *
 */
public class DefaultPaymentAdapter extends RecyclerView.Adapter<DefaultPaymentAdapter.ViewHolder> implements View.OnClickListener {
    private Activity activity = null;           // Activity actively in use.
    private PaymentMethod payment = null;       // Default payment method.
    private PaymentMethodListener navigationListener = null;           // Navigation listener for account content.
    private String tag = "ParkApp.DefaultPaymentAdapter";             // Logger tag for messages.


    /** Default constructor for the default payment. */
    public DefaultPaymentAdapter() {

        // No actively displayed payments.
        this.activity = null; this.payment = null; this.navigationListener = null;

    } // DefaultPaymentAdapter()


    /**
     * Display the list adapter for the context specified. Create an adapter for the
     * payment and navigation listener specified.
     *
     * @param   activity            Activity actively in use.
     * @param   payment             Default payment method.
     * @param   listener            Navigation listener for account content.
     */
    public DefaultPaymentAdapter(Activity activity, PaymentMethod payment,
                                 PaymentMethodListener listener) {

        // Initialize the adapter.
        this.activity = activity; this.payment = payment;
        this.navigationListener = listener;

    } // DefaultPaymentAdapter()


    /**
     * Return the number of default payments in the adapter.
     *
     * @return  Number of payment methods.
     */
    @Override
    public int getItemCount() {

        // Returns a single item in this list.
        return 1;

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
    public void onBindViewHolder(final DefaultPaymentAdapter.ViewHolder holder, int position) {

        // Bind to the view to the item.
        bindItem(holder, position);

    } // onBindViewHolder()


    /**
     * Handle a button click event. This method opens the payment management
     * content when the change payment method button is clicked.
     *
     * @param   view      The view that was clicked.
     */
    @Override
    public void onClick(View view) {

        // Determine the type of button that was clicked.
        switch(view.getId()) {

            // Change payment method button selected.
            case R.id.button_changePaymentMethod:

                // Check if a navigation listener is registered.
                if (this.navigationListener != null) {

                    // Display the payment management content.
                    this.navigationListener.setContent(PaymentMethodListener.AccountScreen.PaymentManagement);

                } // Check if a navigation listener is registered.
                break;

        } // Determine the type of button that was clicked.

    } // onClick()


    /**
     * Called to display the contents of the item at the specified position via the
     * view holder parameter. This method updates the fields in the view.
     *
     * @param holder            Holder for the viewing item.
     * @param position          Position of the item in the view.
     */
    public void bindItem(final DefaultPaymentAdapter.ViewHolder holder, int position) {

        // Verify that a payment is supplied.
        if(this.payment != null) {

            // Check if the card number field is supplied.
            if(holder.cardNumber != null) {

                // Show the card number field.
                holder.cardNumber.setVisibility(View.VISIBLE);

                // Apply fade animation for display.
                ViewAnimations.fade(holder.cardNumber, 0.0f, 1.0f);

                // Update the masked number field.
                holder.cardNumber.setText(this.payment.cardNumberMasked);

            } // Check if the card number field is supplied.

        } // Verify that a payment is supplied.

    } // bindItem()


    /**
     * Called when a new view is needed to display an item. This method creates the item view
     * and holds it in the returned view holder. This method is called by the RecyclerView
     * when building the initial collection of views to be displayed.
     *
     */
    @NonNull
    @Override
    public DefaultPaymentAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflate the view for the item.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.default_payment_item, parent, false);

        // Create the holder for this item.
        DefaultPaymentAdapter.ViewHolder holder = new DefaultPaymentAdapter.ViewHolder(view);

        // Return the initialized holder.
        return holder;

    } // onCreateViewHolder()


    /**
     * Provide a reference to the views for each data item to eliminate the need for frequent use of
     * findViewById() calls. This member class holds the card number view. The constructor
     * also registers the change payment method button.
     *
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView cardNumber = null;


        /**
         * Create a new view holder for the default payment method.
         *
         * @param   view    View actively in use.
         */
        public ViewHolder(View view) {

            // Initialize the view holder and item fields.
            super(view);

            // Retrieve and store the views.
            this.cardNumber = view.findViewById(R.id.textView_cardNumber);

            final Button button = view.findViewById(R.id.button_changePaymentMethod);
            if(button != null) button.setOnClickListener(DefaultPaymentAdapter.this);

        } // ViewHolder()

    } // ViewHolder

} // DefaultPaymentAdapter class
