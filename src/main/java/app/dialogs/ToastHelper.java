/*
 * Builds a short-length Toast for the text without showing it; callers call show().
 */
package app.dialogs;

import android.content.Context;
import android.widget.Toast;

public abstract class ToastHelper {

    public static Toast makeToast(Context context, String text) {
        return Toast.makeText(context, text, Toast.LENGTH_SHORT);
    }
}
