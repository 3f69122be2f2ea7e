/*
 * Dialog that shows one alert. Its type picks the icon and the colour of the title and close
 * button. Title, body and link each show only when non-empty and are removed with GONE otherwise.
 * The views exist only after onCreate inflates the binding, so every bind step runs from there.
 * Tapping the link opens it with an ACTION_VIEW intent, adding an http scheme when none is given,
 * and the close button dismisses the dialog.
 */
package app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.obratra.android.R;
import com.obratra.android.objects.Alert;

import databinding.AlertBinding;
import kotlin.text.StringsKt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

public final class AlertDetailDialog extends BaseDialog {
  /**
   * Null until onCreate; every bind step reads its views, so none may run earlier.
   */
  private AlertBinding binding;

  private final Alert.AlertType alertType;

  private final String titleText;

  private final String bodyText;

  private final String linkUrl;

  /**
   * Shared Factory whose create takes the same arguments as the constructor.
   */
  @NotNull
  public static final Factory factory = new Factory();

  private final void bindBody() {
    if (bodyText != null && bodyText.length() != 0) {
      binding.textBody.setText(this.bodyText);
      binding.textBody.setVisibility(View.VISIBLE);
      return;
    }

    binding.textBody.setVisibility(View.GONE);
  }

  /**
   * DANGER and WARNING get their own icon and colour; every other type falls to the information
   * icon and colour. The colour tints both the title text and the close button's background.
   */
  private final void applyAlertStyle() {
    int iconRes;
    int colorRes;
    switch (this.alertType) {
      case DANGER:
        iconRes = R.drawable.ic_alert_circle_error;
        colorRes = R.color.colorDanger;
        break;
      case WARNING:
        iconRes = R.drawable.ic_alert_warning;
        colorRes = R.color.colorWarning;
        break;
      default:
        iconRes = R.drawable.ic_alert_circle_info;
        colorRes = R.color.colorInformation;
        break;
    }

    binding.alertIcon.setBackground(AppCompatResources.getDrawable(this.getContext(), iconRes));
    binding.textTitle.setTextColor(AppCompatResources.getColorStateList(this.getContext(), colorRes));
    binding.buttonClose.setBackgroundTintList(AppCompatResources.getColorStateList(this.getContext(), colorRes));
  }

  private final void bindTitle() {
    if (titleText != null && titleText.length() != 0) {
      binding.textTitle.setText(this.titleText);
      binding.textTitle.setVisibility(View.VISIBLE);
      return;
    }

    binding.textTitle.setVisibility(View.GONE);
  }

  private final void bindLink() {
    if (linkUrl != null && linkUrl.length() != 0) {
      TextView linkView = binding.textLink;
      SpannableString underlined = new SpannableString(this.linkUrl);
      // The underline spans the whole URL text.
      underlined.setSpan(new UnderlineSpan(), 0, this.linkUrl.length(), 0);
      linkView.setText(underlined);
      binding.textLink.setOnClickListener(v -> openLink(this, v));
      binding.textLink.setVisibility(View.VISIBLE);
      return;
    }

    binding.textLink.setVisibility(View.GONE);
  }

  private static final void openLink(AlertDetailDialog dialog, View it) {
    String linkUrl = dialog.linkUrl;
    if (!StringsKt.startsWith(linkUrl, "http://", false) && !StringsKt.startsWith(linkUrl, "https://", false)) {
      linkUrl = "http://" + dialog.linkUrl;
    }

    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(linkUrl));
    dialog.getContext().startActivity(intent);
  }

  private static final void dismissFromView(AlertDetailDialog dialog, View it) {
    dialog.dismiss();
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The binding must exist before setContentView and the bind steps below, which all use its
    // views.
    this.binding = AlertBinding.inflate(this.getLayoutInflater());

    this.setContentView(binding.getRoot());
    this.applyAlertStyle();
    this.bindTitle();
    this.bindBody();
    this.bindLink();

    binding.buttonClose.setOnClickListener(v -> dismissFromView(this, v));
  }

  /**
   * Only stores the values; nothing is inflated or shown until onCreate.
   */
  public AlertDetailDialog(@NotNull Context ctx, @NotNull Alert.AlertType alertType, @Nullable String titleText, @Nullable String bodyText, @Nullable String linkUrl) {
    super(ctx);
    this.alertType = alertType;
    this.titleText = titleText;
    this.bodyText = bodyText;
    this.linkUrl = linkUrl;
  }

  public static final class Factory {
    @NotNull
    public final AlertDetailDialog create(@NotNull Context ctx, @NotNull Alert.AlertType alertType, @Nullable String titleText, @Nullable String bodyText, @Nullable String linkUrl) {
      return new AlertDetailDialog(ctx, alertType, titleText, bodyText, linkUrl);
    }

    /**
     * The private constructor means no Factory can be made outside AlertDetailDialog, so callers
     * share the static factory instance.
     */
    private Factory() {
    }
  }
}
