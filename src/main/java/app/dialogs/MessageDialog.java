/*
 * Shows a titled message with one green positive button. create stores a done listener, an
 * upper-cased title and the message, and onCreate shows each text view only when its value was
 * given. The button notifies the listener and then dismisses.
 */
package app.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obratra.android.R;

import callback.DoneListener;

public class MessageDialog
    extends BaseDialog
    implements View.OnClickListener {

    private DoneListener listener = null;
    private String title = null;
    private String message = null;

    public MessageDialog(Context context) {

        super(context);
    }

    /**
     * The title must not be null because it is upper-cased here. A null message hides the body
     * view. Use this instead of the constructor so the fields are set before show triggers
     * onCreate.
     */
    public static MessageDialog create(Context context, DoneListener listener, String title, String message) {

        MessageDialog dialog = new MessageDialog( context );
        dialog.listener = listener;
        dialog.title = title.toUpperCase();
        dialog.message = message;

        return dialog;
    }

    @Override
    public void onClick(View view) {

        // The listener runs before dismiss; with a null listener the button just closes the
        // dialog.
        if (view.getId() == R.id.button_solid_green_positive) {
            if (listener != null)
                listener.onDoneClicked();
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_message);

        // The title is null only when the constructor was used directly instead of create, in
        // which case the view is hidden.
        TextView title = findViewById(R.id.message_title);
        if (title != null) {

            if (this.title != null) {
                title.setText(this.title);
                title.setVisibility(View.VISIBLE);
            }
            else {
                title.setVisibility(View.GONE);
            }
        }

        TextView message = findViewById(R.id.message_string);
        if (message != null) {

            if (this.message != null) {
                message.setText(this.message);
                message.setVisibility(View.VISIBLE);
            }
            else {
                message.setVisibility(View.GONE);
            }
        }

        Button positive = findViewById(R.id.button_solid_green_positive);
        if (positive != null) {
            positive.setOnClickListener( this );
        }
    }
}
