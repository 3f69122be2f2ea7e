/*
 * Holds the permit dialog layout's views, looked up once from its LinearLayout root: the authority
 * button, the close button and the summary text.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obratra.android.R;

/** View binding of layout/permit_dialog.xml, written as the binding generator would make it. */
public final class PermitDialogBinding {
  private final LinearLayout rootView;
  public final Button authorityButton;
  public final Button closeButton;
  public final TextView summary;

  private PermitDialogBinding(LinearLayout rootView, Button authorityButton, Button closeButton, TextView summary) {
    this.rootView = rootView;
    this.authorityButton = authorityButton;
    this.closeButton = closeButton;
    this.summary = summary;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's own layout_ attributes are not applied; the caller sets
   * the root as dialog content.
   */
  public static PermitDialogBinding inflate(LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.permit_dialog, null, false));
  }

  /**
   * The cast fails unless the root is a LinearLayout, and any missing id leaves its field null.
   */
  public static PermitDialogBinding bind(View rootView) {
    return new PermitDialogBinding((LinearLayout) rootView, rootView.findViewById(R.id.authorityButton), rootView.findViewById(R.id.closeButton), rootView.findViewById(R.id.summary));
  }
}
