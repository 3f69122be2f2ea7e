package app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.obratra.android.objects.Alert;

import databinding.AlertBinding;
import kotlin.text.StringsKt;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

public final class AlertDialog2 extends BaseDialog {
  private AlertBinding binding;

  private final Alert.AlertType alertType;

  private final String titleText;

  private final String bodyText;

  private final String linkUrl;

  @NotNull
  public static final Factory factory = new Factory();

  private final void bindBody() {
    String bodyText = this.bodyText;

    if (bodyText != null && bodyText.length() != 0) {
      binding.textBody.setText((CharSequence)this.bodyText);
      binding.textBody.setVisibility(0);
      return;
    }

    binding.textBody.setVisibility(8);
  }

  private final void applyAlertStyle() {
    int iconRes;
    int colorRes;
    switch (this.alertType) {
      case DANGER:
        iconRes = 2131230955;
        colorRes = 2131099702;
        break;
      case WARNING:
        iconRes = 2131231023;
        colorRes = 2131099732;
        break;
      default:
        iconRes = 2131230964;
        colorRes = 2131099706;
        break;
    }

    binding.alertIcon.setBackground(AppCompatResources.getDrawable(this.getContext(), iconRes));
    binding.textTitle.setTextColor(AppCompatResources.getColorStateList(this.getContext(), colorRes));
    binding.buttonClose.setBackgroundTintList(AppCompatResources.getColorStateList(this.getContext(), colorRes));
  }

  private final void bindTitle() {
    String titleText = this.titleText;

    if (titleText != null && titleText.length() != 0) {
      binding.textTitle.setText((CharSequence)this.titleText);
      binding.textTitle.setVisibility(0);
      return;
    }

    binding.textTitle.setVisibility(8);
  }

  private final void bindLink() {
    String linkUrl = this.linkUrl;

    if (linkUrl != null && linkUrl.length() != 0) {
      TextView linkView = binding.textLink;
      SpannableString underlined = new SpannableString((CharSequence)this.linkUrl);
      underlined.setSpan(new UnderlineSpan(), 0, this.linkUrl.length(), 0);
      linkView.setText((CharSequence)underlined);
      binding.textLink.setOnClickListener(v -> openLink(this, v));
      binding.textLink.setVisibility(0);
      return;
    }

    binding.textLink.setVisibility(8);
  }

  private static final void openLink(AlertDialog2 this$0, View it) {
    String linkUrl = this$0.linkUrl;
    if (!StringsKt.startsWith(linkUrl, "http://", false) && !StringsKt.startsWith(linkUrl, "https://", false)) {
      linkUrl = "http://" + this$0.linkUrl;
    }

    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(linkUrl));
    this$0.getContext().startActivity(intent);
  }

  private static final void dismissFromView(AlertDialog2 this$0, View it) {
    this$0.dismiss();
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.binding = AlertBinding.inflate(this.getLayoutInflater());

    this.setContentView(binding.getRoot());
    this.applyAlertStyle();
    this.bindTitle();
    this.bindBody();
    this.bindLink();

    binding.buttonClose.setOnClickListener(v -> dismissFromView(this, v));
  }

  public AlertDialog2(@NotNull Context ctx, @NotNull Alert.AlertType alertType, @Nullable String titleText, @Nullable String bodyText, @Nullable String linkUrl) {
    super(ctx);
    this.alertType = alertType;
    this.titleText = titleText;
    this.bodyText = bodyText;
    this.linkUrl = linkUrl;
  }

  public static final class Factory {
    @NotNull
    public final AlertDialog2 create(@NotNull Context ctx, @NotNull Alert.AlertType alertType, @Nullable String titleText, @Nullable String bodyText, @Nullable String linkUrl) {
      return new AlertDialog2(ctx, alertType, titleText, bodyText, linkUrl);
    }

    private Factory() {
    }
  }
}
