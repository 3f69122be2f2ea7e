package app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obratra.android.R;
import com.obratra.android.io.Response.SystemMessageResponse;
import com.obratra.android.objects.Alert;

public class SystemMessageDialog
    extends BaseDialog
    implements View.OnClickListener {
    /**
     * Set by create before the dialog is shown; onCreate and onClick both read its messageDetails.
     */
    private SystemMessageResponse systemMessage = null;

    public SystemMessageDialog(Context context) {

        super(context);
    }

    public static SystemMessageDialog create(Context context, SystemMessageResponse systemMessage) {

        SystemMessageDialog dialog = new SystemMessageDialog( context );
        dialog.systemMessage = systemMessage;

        return dialog;
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.btnClose) {
            dismiss();
        }

        if (view.getId() == R.id.buttonMoreInfo
                && systemMessage.messageDetails.associatedURL != null
                && !systemMessage.messageDetails.associatedURL.isEmpty()) {

            String url = systemMessage.messageDetails.associatedURL;
            if (!url.startsWith("https://") && !url.startsWith("http://")){
                url = "http://" + url;
            }
            // ACTION_VIEW lets the system choose an app for the URL, and the dialog stays open.
            Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getContext().startActivity(openUrlIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_systemmessage);

        Alert details = null;
        if (systemMessage != null && systemMessage.messageDetails != null) {
            details = systemMessage.messageDetails;
        }


        TextView title = findViewById(R.id.tvTitle1);
        if (title != null) {

            // Each text view is hidden when its field is empty, so missing titles or body take no
            // space.
            if (!details.messageTitle1.isEmpty()) {
                title.setText(details.messageTitle1);
                title.setVisibility(View.VISIBLE);
            }
            else {
                title.setVisibility(View.GONE);
            }
        }

        title = findViewById(R.id.tvTitle2);
        if (title != null) {

            if (!details.messageTitle2.isEmpty()) {
                title.setText(details.messageTitle2);
                title.setVisibility(View.VISIBLE);
            }
            else {
                title.setVisibility(View.GONE);
            }
        }

        TextView label = findViewById(R.id.labelSystemMessage);
        if (label != null) {

            if (!details.messageBody.isEmpty()) {
                label.setText(details.messageBody);
                label.setVisibility(View.VISIBLE);
            }
            else {
                label.setVisibility(View.GONE);
            }
        }

        Button button = findViewById(R.id.buttonMoreInfo);
        if (button != null) {
            button.setOnClickListener(this);
            // Uses the same emptiness rule as onClick, so the button is visible only when it can
            // open something.
            button.setVisibility(details.associatedURL.isEmpty() ? View.GONE : View.VISIBLE);
        }

        button = findViewById(R.id.btnClose);
        if (button != null) {
            button.setOnClickListener( this );
        }
    }
}
