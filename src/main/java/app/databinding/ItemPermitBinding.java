/*
 * Holds the permit item layout's views, looked up once from its LinearLayout root: the two
 * availability texts, the highlight view and the type description text.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obratra.android.R;

/** View binding of layout/item_permit.xml, written as the binding generator would make it. */
public final class ItemPermitBinding {
  private final LinearLayout rootView;
  public final TextView availableToBuyText;
  public final TextView availableToUseText;
  public final View highlightView;
  public final TextView typeDescriptionText;

  private ItemPermitBinding(LinearLayout rootView, TextView availableToBuyText, TextView availableToUseText, View highlightView, TextView typeDescriptionText) {
    this.rootView = rootView;
    this.availableToBuyText = availableToBuyText;
    this.availableToUseText = availableToUseText;
    this.highlightView = highlightView;
    this.typeDescriptionText = typeDescriptionText;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflating against the parent without attaching gives the root the parent's layout params; the
   * root is added only when attachToParent is true, which then needs a non-null parent.
   */
  public static ItemPermitBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_permit, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  /**
   * The cast fails unless the root is a LinearLayout, and findViewById yields null for any id
   * missing from the layout.
   */
  public static ItemPermitBinding bind(View rootView) {
    return new ItemPermitBinding((LinearLayout) rootView, rootView.findViewById(R.id.availableToBuyText), rootView.findViewById(R.id.availableToUseText), rootView.findViewById(R.id.highlightView), rootView.findViewById(R.id.typeDescriptionText));
  }
}
