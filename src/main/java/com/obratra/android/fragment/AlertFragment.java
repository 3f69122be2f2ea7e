/*
 * Shows one Alert as a styled banner inside a fragment. newInstance stores the Alert in a field.
 * onCreateView inflates the layout, looks up its views and, when an Alert is present, calls
 * displayMessage. displayMessage fills in the text, takes colours and backgrounds from the alert
 * type through three lookup helpers, and wires up the open and dismiss buttons.
 */
package com.obratra.android.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obratra.android.R;
import com.obratra.android.objects.Alert;

public class AlertFragment extends Fragment {

    /**
     * Set by newInstance before the view exists; onCreateView renders only when it is non-null.
     */
    public Alert message = null;
    private View layout = null;
    private Button open = null;
    private Button dismiss = null;
    private TextView heading = null;
    private TextView subHeading = null;
    private TextView body = null;

    public AlertFragment() { }

    public static AlertFragment newInstance(Alert message){
        AlertFragment fragment = new AlertFragment();
        fragment.message = message;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alert, null);
        // The root starts hidden; displayMessage makes visible only the view found by R.id.layout.
        view.setVisibility(View.GONE);

        // A lookup can return null, so displayMessage checks each view before using it.
        this.layout = view.findViewById(R.id.layout);
        this.dismiss = view.findViewById(R.id.dismissButton);
        this.open = view.findViewById(R.id.openButton);
        this.heading = view.findViewById(R.id.headingAlert);
        this.subHeading = view.findViewById(R.id.subHeadingAlert);
        this.body = view.findViewById(R.id.bodyAlert);

        // With no Alert, the views stay empty and the root stays GONE.
        if(message != null)
            displayMessage();

        return view;
    }

    private void displayMessage(){

        // All three resource ids come from message.alertType, so the text, banner and button share
        // one style.
        int typeFont = getTypeFont();
        int typeBackground = getTypeBackground();
        int typeButton = getTypeButton();

        // Initialize the content to be displayed
        if(heading != null){
            heading.setText(message.messageTitle1);
            heading.setTextColor(ContextCompat.getColor(getContext(), typeFont));
        }
        if(subHeading != null){
            subHeading.setText(message.messageTitle2);
            subHeading.setTextColor(ContextCompat.getColor(getContext(), typeFont));
        }
        if(body != null) {
            body.setText(message.messageBody);
            body.setTextColor(ContextCompat.getColor(getContext(), typeFont));
        }


        // The open button gets its style and click handler only when a URL is present.
        if(!this.message.associatedURL.isEmpty()){
            if(open != null) {
                open.setBackgroundResource(typeButton);
                this.open.setOnClickListener((View v) -> {
                    if (!message.associatedURL.startsWith("http://") && !message.associatedURL.startsWith("https://"))
                        message.associatedURL = "http://" + message.associatedURL;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(message.associatedURL)));
                });
            }
        }

        // Only display some buttons if it's meant to
        if (dismiss != null) {
            // A non-hideable alert hides the dismiss button. Dismissing hides only the layout
            // view, not the fragment.
            if (!message.isHideable)
                dismiss.setVisibility(View.GONE);

            this.dismiss.setOnClickListener((View v) -> {
                if (this.layout != null)
                    this.layout.setVisibility(View.GONE);
            });
        }

        if(this.layout != null) {
            this.layout.setVisibility(View.VISIBLE);
            this.layout.setBackgroundResource(typeBackground);
        }
    }

    /**
     * Maps alertType to a text colour. The switch is case-sensitive, so "warning", an unknown type
     * or null all get the information colour.
     */
    private int getTypeFont(){
        if(message != null && message.alertType != null){
            switch (message.alertType) {
                case "WARNING":
                    return R.color.colorWarning;
                case "DANGER":
                    return R.color.colorDanger;
                case "INFORMATION":
                default:
                    return R.color.colorInformation;
            }
        } else
            return R.color.colorInformation;
    }

    /**
     * Uses the same mapping as getTypeFont but returns the banner background drawable.
     */
    private int getTypeBackground() {
        if(message != null && message.alertType != null){
            switch (message.alertType) {
                case "WARNING":
                    return R.drawable.text_view_warning;
                case "DANGER":
                    return R.drawable.text_view_danger;
                case "INFORMATION":
                default:
                    return R.drawable.text_view_information;
            }
        } else
            return R.drawable.text_view_information;
    }

    /**
     * Uses the same mapping for the open button's background; information uses an inverted
     * drawable instead of a solid one.
     */
    private int getTypeButton(){
        if(message != null && message.alertType != null){
            switch (message.alertType) {
                case "WARNING":
                    return R.drawable.button_warning_solid;
                case "DANGER":
                    return R.drawable.button_danger_solid;
                case "INFORMATION":
                default:
                    return R.drawable.button_information_invert;
            }
        } else
            return R.drawable.button_information_invert;
    }
}
