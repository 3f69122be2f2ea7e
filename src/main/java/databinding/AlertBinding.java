/*
 * Binds the alert layout. inflate inflates it without a parent and hands it to bind, which looks
 * up the icon, close button, body, link and title views by id and passes them to the private
 * constructor. bind also works on a view that is already inflated. The root must be a LinearLayout
 * or the cast throws ClassCastException, and an id that is not found leaves its field null.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obratra.android.R;

/** View binding of layout/alert.xml, written as the binding generator would make it. */
public final class AlertBinding {
  private final LinearLayout rootView;
  public final ImageView alertIcon;
  public final Button buttonClose;
  public final TextView textBody;
  public final TextView textLink;
  public final TextView textTitle;

  private AlertBinding(LinearLayout rootView, ImageView alertIcon, Button buttonClose, TextView textBody, TextView textLink, TextView textTitle) {
    this.rootView = rootView;
    this.alertIcon = alertIcon;
    this.buttonClose = buttonClose;
    this.textBody = textBody;
    this.textLink = textLink;
    this.textTitle = textTitle;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static AlertBinding inflate(LayoutInflater inflater) {
    return bind(inflater.inflate(R.layout.alert, null, false));
  }

  public static AlertBinding bind(View rootView) {
    return new AlertBinding((LinearLayout) rootView, rootView.findViewById(R.id.alertIcon), rootView.findViewById(R.id.buttonClose), rootView.findViewById(R.id.textBody), rootView.findViewById(R.id.textLink), rootView.findViewById(R.id.textTitle));
  }
}
