/*
 * Shows a permit summary dialog. It subtracts a caller-supplied used count from the permit's
 * usable total, builds a localized sentence from the result, tints that sentence by remaining
 * stock, and offers a portal link once nothing is left. onCreate inflates the view binding first,
 * and only then do bindSummary and bindAuthorityButton read it, so any binding access before
 * onCreate throws. describeAvailable, formatCount and buildSummary compose the text.
 * openAuthorityPortal and openPortal launch ObraTraWebActivity with the authority's portal URL and
 * codes, then dismiss the dialog. A null permit or authority skips the matching part instead of
 * failing.
 */
package app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;

import app.core.ActivityHelper;

import com.obratra.android.R;
import com.obratra.android.activity.ObraTraWebActivity;
import com.obratra.android.objects.ActivatableAuthority;
import com.obratra.android.objects.ActivatablePermit;

import kotlin.jvm.internal.Intrinsics;

import app.databinding.PermitDialogBinding;

import kotlin.collections.ArraysKt;

public final class ActivatablePermitDialog extends BaseDialog {
    private final Context context;
    private final ActivatablePermit permit;
    private final ActivatableAuthority authority;
    /**
     * Units already consumed. bindSummary and bindAuthorityButton subtract this from
     * permit.availableToUse, so a value above that total gives a negative remaining count.
     */
    private final int usedCount;
    /**
     * Set in onCreate; every read before then reaches the uninitialized-property throw.
     */
    private PermitDialogBinding binding;

    public ActivatablePermitDialog(final Context context, final ActivatablePermit permit, final ActivatableAuthority authority, final int usedCount) {
        super(context);
        // Only context is required. permit and authority may be null and are checked where they
        // are used.
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.permit = permit;
        this.authority = authority;
        this.usedCount = usedCount;
    }

    /**
     * Picks one of three strings. Having nothing to buy wins first, then having nothing left to
     * use, else the plain count to buy. Example: remaining 0 passed as availableToUse with
     * availableToBuy 3 gives the use string filled with 3 and the authority name.
     */
    private final String describeAvailable(final int availableToUse, final int availableToBuy, final String authorityName) {
        if (availableToBuy <= 0) {
            final String description = this.context.getString(R.string.dialog_permit_description_no_buy, new Object[]{authorityName});
            Intrinsics.checkNotNull(description);
            return description;
        }
        if (availableToUse <= 0) {
            final String description = this.context.getString(R.string.dialog_permit_description_use, new Object[]{Integer.valueOf(availableToBuy), authorityName});
            Intrinsics.checkNotNull(description);
            return description;
        }
        final String description = this.context.getString(R.string.dialog_permit_description, new Object[]{Integer.valueOf(availableToBuy)});
        Intrinsics.checkNotNull(description);
        return description;
    }

    private final SpannableString buildSummary(final int remaining, final String typeName, final int availableToBuy, final String authorityName) {
        // The title string takes the formatted remaining count, the type name and the availability
        // sentence as its three arguments.
        final String summaryText = this.context.getString(R.string.dialog_permit_title, new Object[]{this.formatCount(remaining), typeName, this.describeAvailable(remaining, availableToBuy, authorityName)});
        Intrinsics.checkNotNullExpressionValue(summaryText, "getString(...)");
        // The term list holds the raw numbers. With remaining 0 the text shows the none string,
        // while the list still carries "0".
        final SpannableString boldSpannableString = ActivityHelper.boldText(summaryText, ArraysKt.toList(new String[]{String.valueOf(remaining), typeName, String.valueOf(availableToBuy)}));
        Intrinsics.checkNotNullExpressionValue(boldSpannableString, "getBoldSpannableString(...)");
        return boldSpannableString;
    }

    private final String formatCount(final int remaining) {
        // Zero and negative values both show the none string. For example, availableToUse 2 with
        // usedCount 3 gives -2 and still displays none.
        if (remaining <= 0) {
            final String noneText = this.context.getString(R.string.dialog_permit_none);
            Intrinsics.checkNotNull(noneText);
            return noneText;
        }
        return String.valueOf(remaining);
    }

    private static final void dismissOnClick(final ActivatablePermitDialog activatablePermitDialog, final View view) {
        Intrinsics.checkNotNullParameter(activatablePermitDialog, "this$0");
        activatablePermitDialog.dismiss();
    }

    private final void openPortal(final String urlToLoad, final String authorityCode, final String typeCode) {
        // The three extras carry the portal address and the two codes to the web activity, which
        // is started from the dialog's context.
        final Intent intent = new Intent(this.context, ObraTraWebActivity.class).putExtra("obratra.intent.extra.PORTAL_URL", urlToLoad).putExtra("obratra.intent.extra.AUTHORITY_CODE", authorityCode).putExtra("obratra.intent.extra.TYPE_CODE", typeCode);
        Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
        this.context.startActivity(intent);
    }

    private final void bindSummary() {
        final ActivatablePermit permit = this.permit;
        // Without a permit the summary view keeps its layout text and color.
        if (permit == null) {
            return;
        }
        final int remaining = permit.availableToUse - this.usedCount;
        final String typeDescription = permit.typeDescription;
        Intrinsics.checkNotNullExpressionValue(typeDescription, "typeDescription");
        final int availableToBuy = permit.availableToBuy;
        final String authorityName = permit.authorityName;
        Intrinsics.checkNotNullExpressionValue(authorityName, "authorityName");
        final SpannableString summary = this.buildSummary(remaining, typeDescription, availableToBuy, authorityName);
        PermitDialogBinding binding;
        if ((binding = this.binding) == null) {
            // throwUninitializedPropertyAccessException throws, so the null assignment after it is
            // never reached.
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            binding = null;
        }
        binding.summary.setText(summary);
        // isRunningLowAfter decides the tint: the theme's error color when it reports true,
        // otherwise the helper's accent color.
        final int color = (permit.isRunningLowAfter(this.usedCount) ? this.context.getResources().getColor(R.color.colorError, this.context.getTheme()) : ActivityHelper.accentColor(this.context));
        PermitDialogBinding binding2;
        if ((binding2 = this.binding) == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            binding2 = null;
        }
        binding2.summary.setTextColor(color);
    }

    private final void bindAuthorityButton() {
        final ActivatableAuthority authority = this.authority;
        if (authority == null) {
            return;
        }
        final ActivatablePermit permit = this.permit;
        // A missing permit counts as zero available, so the button shows only when remaining is 0
        // or below. Example: availableToUse 2 with usedCount 1 leaves 1, so the method returns and
        // the button keeps its layout visibility.
        if (((permit != null) ? permit.availableToUse : 0) - this.usedCount > 0) {
            return;
        }
        PermitDialogBinding binding;
        if ((binding = this.binding) == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            binding = null;
        }
        // The listener captures the non-null authority read above.
        binding.authorityButton.setOnClickListener(view -> openAuthorityPortal(this, authority, view));
        PermitDialogBinding binding2;
        if ((binding2 = this.binding) == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            binding2 = null;
        }
        binding2.authorityButton.setVisibility(View.VISIBLE);
    }

    private static final void openAuthorityPortal(final ActivatablePermitDialog activatablePermitDialog, final ActivatableAuthority activatableAuthority, final View view) {
        Intrinsics.checkNotNullParameter(activatablePermitDialog, "this$0");
        Intrinsics.checkNotNullParameter(activatableAuthority, "$authority");
        // The portal is launched before dismissing, so the dialog closes after the new activity is
        // requested.
        activatablePermitDialog.openPortal(activatableAuthority.getPortalUrl(), activatableAuthority.getAuthorityCode(), activatableAuthority.getTypeCode());
        activatablePermitDialog.dismiss();
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The binding must exist before bindSummary and bindAuthorityButton run, since both
        // dereference it.
        this.binding = PermitDialogBinding.inflate(this.getLayoutInflater());
        PermitDialogBinding permitDialogBinding;
        if ((permitDialogBinding = this.binding) == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            permitDialogBinding = null;
        }
        this.setContentView(permitDialogBinding.getRoot());
        this.bindSummary();
        this.bindAuthorityButton();
        PermitDialogBinding binding;
        if ((binding = this.binding) == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            binding = null;
        }
        // The close button only dismisses; it launches nothing.
        binding.closeButton.setOnClickListener(view -> dismissOnClick(this, view));
    }
}
