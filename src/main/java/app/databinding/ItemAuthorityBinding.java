/*
 * Holds the authority item layout's views, looked up once from its LinearLayout root: the
 * authority name text, the nested permit list and the portal button.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;

/** View binding of layout/item_authority.xml, written as the binding generator would make it. */
public final class ItemAuthorityBinding {
  private final LinearLayout rootView;
  public final TextView authorityNameText;
  public final RecyclerView permitRecyclerView;
  public final Button portalButton;

  private ItemAuthorityBinding(LinearLayout rootView, TextView authorityNameText, RecyclerView permitRecyclerView, Button portalButton) {
    this.rootView = rootView;
    this.authorityNameText = authorityNameText;
    this.permitRecyclerView = permitRecyclerView;
    this.portalButton = portalButton;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflating against the parent without attaching gives the root the parent's layout params; the
   * root is added only when attachToParent is true, which then needs a non-null parent.
   */
  public static ItemAuthorityBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_authority, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }

  /**
   * The cast fails unless the root is a LinearLayout, and findViewById yields null for any id
   * missing from the layout.
   */
  public static ItemAuthorityBinding bind(View rootView) {
    return new ItemAuthorityBinding((LinearLayout) rootView, rootView.findViewById(R.id.authorityNameText), rootView.findViewById(R.id.permitRecyclerView), rootView.findViewById(R.id.portalButton));
  }
}
