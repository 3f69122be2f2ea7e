/*
 * Holds the titled dialog layout's views, looked up once from its LinearLayout root: a close
 * button and a title text.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obratra.android.R;

/** View binding of layout/titled_dialog.xml, written as the binding generator would make it. */
public final class TitledDialogBinding {
  private final LinearLayout rootView;
  public final Button closeButton;
  public final TextView titleText;

  private TitledDialogBinding(LinearLayout rootView, Button closeButton, TextView titleText) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.titleText = titleText;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's own layout_ attributes are not applied; the caller sets
   * the root as dialog content.
   */
  public static TitledDialogBinding inflate(LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.titled_dialog, null, false));
  }

  /**
   * The cast fails unless the root is a LinearLayout, and any missing id leaves its field null.
   */
  public static TitledDialogBinding bind(View rootView) {
    return new TitledDialogBinding((LinearLayout) rootView, rootView.findViewById(R.id.closeButton), rootView.findViewById(R.id.titleText));
  }
}
