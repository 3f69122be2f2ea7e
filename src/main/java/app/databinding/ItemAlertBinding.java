/*
 * Holds the alert item layout's views, looked up once from its FrameLayout root: the alert
 * container, hide button, read-more text and title text.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obratra.android.R;

/** View binding of layout/item_alert.xml, written as the binding generator would make it. */
public final class ItemAlertBinding {
  private final FrameLayout rootView;
  public final LinearLayout alertLayout;
  public final ImageButton hideButton;
  public final TextView readMoreText;
  public final TextView titleText;

  private ItemAlertBinding(FrameLayout rootView, LinearLayout alertLayout, ImageButton hideButton, TextView readMoreText, TextView titleText) {
    this.rootView = rootView;
    this.alertLayout = alertLayout;
    this.hideButton = hideButton;
    this.readMoreText = readMoreText;
    this.titleText = titleText;
  }

  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflating against the parent without attaching gives the root the parent's layout params; the
   * root is added only when attachToParent is true, which then needs a non-null parent.
   */
  public static ItemAlertBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_alert, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  /**
   * The cast fails unless the root is a FrameLayout, and findViewById yields null for any id
   * missing from the layout, so each field may be null.
   */
  public static ItemAlertBinding bind(View rootView) {
    return new ItemAlertBinding((FrameLayout) rootView, rootView.findViewById(R.id.alertLayout), rootView.findViewById(R.id.hideButton), rootView.findViewById(R.id.readMoreText), rootView.findViewById(R.id.titleText));
  }
}
