/*
 * Shows an active item in a dialog whose content is built from the item's template. onCreate sets
 * the window to full brightness and checks the item, its template and the container, closing with
 * an error if any is missing. buildDetails then walks the template's detail entries in array
 * order, adding a barcode image, a status banner or a linkified text row for each, then a divider
 * and a footer close button. resolveFieldValue turns each entry's fieldSource keyword into a value
 * on the item, and applyTextStyles applies the entry's style keywords. The banner writes
 * statusColorRes and the footer reads it afterwards, and dismiss only takes effect once
 * dismissAllowed has been set.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.obratra.android.R;
import com.obratra.android.objects.ActiveItem;
import com.obratra.android.objects.ActiveItemTemplate;
import com.obratra.android.objects.ActiveItemTemplateDetails;
import com.obratra.android.objects.DeviceInfo;

import app.core.ActivityHelper;
import app.core.BarcodeBitmaps;
import androidx.appcompat.content.res.AppCompatResources;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.regex.Matcher;

public class ActiveItemDialog
        extends Dialog {

    /**
     * Item whose fields fill the dialog; when null, onCreate shows an error and closes before
     * anything is built.
     */
    private final ActiveItem activeItem;
    /**
     * Layout that buildDetails appends every generated view to; it is looked up in onCreate before
     * buildDetails runs.
     */
    private LinearLayout container;
    /**
     * Colour chosen by the status banner. It starts as green, so the close button is green when
     * the template has no ITEM_STATUS_BLOCK entry.
     */
    private int statusColorRes = R.color.colorGreenLight;
    /**
     * Read by dismiss. Only the back key, the home item, the close button and showErrorAndClose
     * set it, and nothing resets it, so once set every later dismiss goes through.
     */
    private boolean dismissAllowed = false;

    public ActiveItemDialog(Context context, ActiveItem activeItem) {
        super(context);

        // Set in the constructor so the transition style is on the window before the dialog is
        // first shown.
        getWindow().getAttributes().windowAnimations = R.style.WindowAnimationTransition;

        this.activeItem = activeItem;
    }

    // only dismiss once it was explicitly allowed (close button, back or an error)
    @Override
    public void dismiss() {

        // Calls made while the flag is false, including those reached through cancel, are dropped
        // without effect.
        if (dismissAllowed)
            super.dismiss();
    }

    @Override
    public void onBackPressed() {

        // Set before the default handling runs, because that handling cancels the dialog, which
        // goes through dismiss and would otherwise be ignored.
        dismissAllowed = true;
        super.onBackPressed();
    }



    // region "Lifecycle"


    @Override
    protected void onCreate(Bundle savedState) {

        super.onCreate(savedState);

        // The container, master layout and scroll view looked up below all come from this layout.
        setContentView(R.layout.dialog_activeitem);

        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // A brightness of 1f asks for full screen brightness while this window is in front.
        attributes.screenBrightness = 1f;
        getWindow().setAttributes(attributes);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

        // Each guard returns right after showErrorAndClose, so buildDetails never runs with a null
        // item, template or container.
        if (activeItem == null) {
            showErrorAndClose("Unable to initialise details without active item.");
            return;
        }

        if (activeItem.template == null) {
            showErrorAndClose("Unable to initialise details without item templates.");
            return;
        }

        container = this.findViewById(R.id.llActiveItem_Container);

        if (container == null) {
            showErrorAndClose( "Failed to initialise layout.");
            return;
        }

        // Padding is given in pixels as left, top, right and bottom.
        container.setPadding(64, 16, 64, 64);

        buildDetails(activeItem.template);

        // The scroll view is detached from the master layout and becomes the whole content.
        // removeView must come first, because a view that still has a parent cannot be added as
        // content.
        LinearLayout parent_container = findViewById(R.id.hidden_dialog_master);
        ScrollView detailsScrollView = findViewById(R.id.hiddenRelativeLayout2);

        // If the master layout is missing, the content set above stays as it is.
        if(parent_container != null) {
            parent_container.removeView(detailsScrollView);
            setContentView(detailsScrollView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar home item behaves like the back key, which also permits dismissal.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    // endregion


    private void buildDetails(ActiveItemTemplate template) {

        // Holds the view inflated for the current entry, with a null parent, hence the lint
        // suppression. It is added to the container only when the entry produces something.
        @SuppressLint("InflateParams")
        View primaryView;

        // Views appear in the same order as this array; a null array closes the dialog with
        // nothing shown.
        ActiveItemTemplateDetails[] details = template.details;

        if (details == null) {
            showErrorAndClose("Cannot display null details.");
            return;
        }


        // Null entries and entries without a field type are skipped. Every other entry runs in its
        // own try, so an exception in one entry just leaves that entry out and the loop goes on.
        for (ActiveItemTemplateDetails detail : details) {

            if (detail == null)
                continue;

            ActiveItemTemplateDetails.FieldType fieldType = detail.getFieldType();

            if (fieldType == null)
                continue;

            try {

                // The five barcode cases differ only in format and size. Each resolves its value,
                // skips the entry when that value is null, renders a bitmap, and adds the view
                // only when a bitmap came back.
                switch (fieldType) {
                    case BARCODE_128:

                        // A null value, such as a missing vehicle for ACTIVEVEHICLE, leaves the
                        // barcode out. An unknown fieldSource yields an empty string, which is
                        // still passed to the encoder.
                        String barcodeContent128 = resolveFieldValue(detail);

                        if (barcodeContent128 == null)
                            break;

                        primaryView = View.inflate(getContext(), R.layout.layout_activeitem_details_barcode, null);
                        ImageView imageViewBarcode128 = primaryView.findViewById(R.id.imageView);
                        // Code 128 is rendered at 500 by 500.
                        Bitmap bmp128 = BarcodeBitmaps.encode( getContext(), barcodeContent128, BarcodeFormat.CODE_128, 500, 500 );

                        if (bmp128 != null) {
                            imageViewBarcode128.setImageBitmap(bmp128);
                            container.addView(primaryView);
                        }

                        break;
                    case BARCODE_39:

                        String barcodeContent39 = resolveFieldValue(detail);

                        if (barcodeContent39 == null)
                            break;

                        primaryView = View.inflate(getContext(), R.layout.layout_activeitem_details_barcode, null);
                        ImageView imageViewBarcode39 = primaryView.findViewById(R.id.imageView);
                        // Code 39 uses the same 500 by 500 size.
                        Bitmap bmp39 = BarcodeBitmaps.encode( getContext(), barcodeContent39, BarcodeFormat.CODE_39, 500, 500 );

                        if (bmp39 != null) {
                            imageViewBarcode39.setImageBitmap(bmp39);
                            container.addView(primaryView);
                        }

                        break;
                    case BARCODE_UPC:

                        String barcodeContent_upc = resolveFieldValue(detail);

                        if (barcodeContent_upc == null)
                            break;

                        primaryView = View.inflate(getContext(), R.layout.layout_activeitem_details_barcode, null);
                        ImageView imageViewBarcode_upc = primaryView.findViewById(R.id.imageView);
                        // UPC-E is rendered smaller, at 300 by 300.
                        Bitmap bmp_upc = BarcodeBitmaps.encode( getContext(), barcodeContent_upc, BarcodeFormat.UPC_E, 300, 300 );


                        if (bmp_upc != null) {
                            imageViewBarcode_upc.setImageBitmap(bmp_upc);
                            container.addView(primaryView);
                        }
                        break;

                    case BARCODE_EAN:

                        String barcodeContent_ean = resolveFieldValue(detail);

                        if (barcodeContent_ean == null)
                            break;

                        primaryView = View.inflate(getContext(), R.layout.layout_activeitem_details_barcode, null);
                        ImageView imageViewBarcode_ean = primaryView.findViewById(R.id.imageView);
                        // EAN-13 is rendered at 500 by 500.
                        Bitmap bmp_ean = BarcodeBitmaps.encode( getContext(), barcodeContent_ean, BarcodeFormat.EAN_13, 500, 500 );


                        if (bmp_ean != null) {
                            imageViewBarcode_ean.setImageBitmap(bmp_ean);
                            container.addView(primaryView);
                        }
                        break;

                    case BARCODE_QR:

                        String barcodeContent_qr = resolveFieldValue(detail);

                        if (barcodeContent_qr == null)
                            break;

                        primaryView = View.inflate(getContext(), R.layout.layout_activeitem_details_barcode, null);
                        ImageView imageViewBarcode_qr = primaryView.findViewById(R.id.imageView);
                        // QR is rendered at 500 by 500.
                        Bitmap bmp_qr = BarcodeBitmaps.encode( getContext(), barcodeContent_qr, BarcodeFormat.QR_CODE, 500, 500 );


                        if (bmp_qr != null) {
                            imageViewBarcode_qr.setImageBitmap(bmp_qr);
                            container.addView(primaryView);
                        }
                        break;

                    case ITEM_STATUS_BLOCK:

                        // The banner reads no field value; it compares the current time with the
                        // item's stay window.
                        primaryView = View.inflate(getContext(), R.layout.layout_activeitem_details_banner, null);

                        // Stays empty if the layout has no status image, in which case the label
                        // shows no text in whatever colour statusColorRes already holds.
                        String message = "";

                        ImageView imageViewStatus = primaryView.findViewById(R.id.imageStatus);
                        if (imageViewStatus != null ) {
                            // The current time is moved back two minutes before comparing. With a
                            // stay beginning at 10:00, a time of 10:01 gives 9:59, which is before
                            // the start, so the item shows as not yet valid; 10:03 gives 10:01 and
                            // shows as active. With an end of 12:00, a time of 12:01 gives 11:59
                            // and still shows as active, while 12:03 gives 12:01 and shows as
                            // expired.
                            Calendar now = Calendar.getInstance();
                            now.add( Calendar.MINUTE, -2);
                            if (now.getTime().before(activeItem.dateTimeBeginStay)) {
                                imageViewStatus.setImageResource(R.drawable.ic_alert_circle_info);
                                message = getContext().getString(R.string.state_message_warning);
                                // Stored in the field so the footer built after the loop colours
                                // the close button to match; if there are several banners, the
                                // last one wins.
                                statusColorRes = R.color.colorWarning;
                            } else if (now.getTime().after(activeItem.dateTimeEndStay)) {
                                imageViewStatus.setImageResource(R.drawable.ic_alert_circle_error);
                                message = getContext().getString(R.string.state_message_expired);
                                statusColorRes = R.color.colorRedLight;
                            } else {
                                imageViewStatus.setImageResource(R.drawable.ic_alert_circle_check);
                                message = getContext().getString(R.string.state_message_active);
                                statusColorRes = R.color.colorGreenLight;
                            }
                        }
                        TextView statusView = primaryView.findViewById(R.id.label);
                        if (statusView != null) {
                            statusView.setText(message);
                            // The label is tinted with the same colour the close button will get.
                            statusView.setTextColor(getContext().getColor(statusColorRes));
                            // Styles are applied after the colour, so they can change alignment,
                            // size, weight or padding but not the tint.
                            if (detail.fieldStyle != null) {
                                applyTextStyles(statusView, detail.fieldStyle);
                            }
                        }

                        // add the item status to the layout
                        container.addView(primaryView);
                        break;

                    case TEXT:

                        // A null value skips the row; an empty string still adds an empty text
                        // row.
                        String displayValue = resolveFieldValue(detail);

                        if (displayValue == null)
                            break;

                        SpannableString linkifiedText = linkifyText(displayValue);
                        primaryView = createTextView(linkifiedText, detail.fieldStyle);

                        // add the text to the layout
                        container.addView(primaryView);
                        break;
                    // Field types without a case here add nothing.
                    default:
                        break;
                }

            } catch (Exception ignored) {
            }
        }


        ///////////////////////////////////////////////////////////////////
        // add footer view (may be coloured but will contain only a button)

        View footer = View.inflate(getContext(), R.layout.layout_activeitem_details_footer, null);

        // statusColorRes only ever holds one of these three colours in this class, so the button
        // always gets one of the three drawables.
        Button close = footer.findViewById(R.id.close);
        if (close != null) {

            if (statusColorRes == R.color.colorGreenLight) {
                close.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.button_green_flat));
            } else if (statusColorRes == R.color.colorWarning) {
                close.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.button_yellow_flat));
            } else if (statusColorRes == R.color.colorRedLight) {
                close.setBackground(AppCompatResources.getDrawable(getContext(), R.drawable.button_red_flat));
            }

            close.setOnClickListener(this::onCloseClicked);
        }



        /////////////////////////////////////////////////////////////////
        // add a line to separate the footer from the main details section

        View divider = View.inflate(getContext(), R.layout.layout_activeitem_details_divider, null);
        // The divider and footer are appended after every detail view, so they stay at the bottom.
        container.addView(divider);

        // add the footer to the layout
        container.addView(footer);
    }

    /**
     * dismissAllowed is set first because dismiss ignores calls while it is false. When this is
     * called from onCreate or buildDetails, the dialog closes with whatever had been built so far.
     */
    private void showErrorAndClose(String errorMessage) {

        Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT)
                .show();

        dismissAllowed = true;
        dismiss();
    }

    /**
     * Returns the inflated view even if it has no label, so an empty row is still added. The
     * movement method makes the link span from linkifyText respond to taps.
     */
    private View createTextView(SpannableString displayText, String[] styles) {

        @SuppressLint("InflateParams")
        View primaryView = View.inflate(getContext(), R.layout.layout_activeitem_details_text, null);
        TextView label = primaryView.findViewById(R.id.label);

        if (label != null) {
            label.setText(displayText);
            label.setMovementMethod(LinkMovementMethod.getInstance());
            if (styles != null)
                applyTextStyles(label, styles);
        }

        return primaryView;
    }

    private SpannableString linkifyText(String content) {

        if (content.contains("https://")) {

            int start = content.indexOf("https://");
            int end = findUrlEnd(content, start);
            String url = content.substring(start, end);

            return ActivityHelper.createLinkSpannable(
                    getContext(),
                    content,
                    url,
                    start,
                    end);
        }

        return new SpannableString(content);
    }

    /**
     * Matches Patterns.WEB_URL against the text from start onward and adds start to the match's
     * end, turning it back into an index in the full string. If nothing matches, the URL is taken
     * to run to the end of the content.
     */
    private static int findUrlEnd(String content, int start) {

        int end;
        Matcher matcher = Patterns.WEB_URL.matcher(content.substring(start));
        if (matcher.find()) {
            end = start + matcher.end();
        }
        else end = content.length();

        return end;
    }

    /**
     * Returns null when a value is unavailable, which makes buildDetails skip the entry, and an
     * empty string for any keyword not listed. A null fieldSource throws in the string switch, and
     * buildDetails catches that and skips the entry.
     */
    @Nullable
    private String resolveFieldValue(ActiveItemTemplateDetails detail) {

        switch (detail.fieldSource) {

            // Unlike VRM, a null activeVehicle gives null here with no fallback. An empty one
            // falls back to the first entry of a sorted copy of vehicles, so with vehicles of KX12
            // and AB34 the value is AB34. Sorting the clone leaves the item's own array in its
            // original order.
            case "ACTIVEVEHICLE":
                if (activeItem.activeVehicle == null)
                    return null;
                if (activeItem.activeVehicle != null && !activeItem.activeVehicle.isEmpty())
                    return activeItem.activeVehicle;
                else {
                    if (activeItem.vehicles != null) {
                        String [] vehicles = activeItem.vehicles.clone();
                        Arrays.sort(vehicles);
                        return vehicles[0];
                    }
                }
                return null;
            case "ADMINPODSTAYCODE":
                return activeItem.adminPODStayCode;
            case "AREANAME":
                return activeItem.location.areaName;
            case "LABEL":
                return detail.label;
            case "LOCATIONNAME":
                return activeItem.location.locationName;
            case "PERMITTYPE":
                return activeItem.permitType;
            case "PERMITTYPEDESCRIPTION":
                return activeItem.permitTypeDescription;
            case "PRINTSTRING1":
                return activeItem.printString1;
            case "PRINTSTRING2":
                return activeItem.printString2;
            case "STARTDATETIME":

                // Formats the stay start with the pattern dd/MM/yyyy HH:mm, using 24-hour time and
                // the application locale.
                SimpleDateFormat format = new SimpleDateFormat(String.format(
                        "%s %s",
                        "dd/MM/yyyy",
                        "HH:mm"),
                        DeviceInfo.getApplicationLocale(getContext()));

                return format.format(activeItem.dateTimeBeginStay);
            case "TARIFFDATA1":
                return activeItem.tariffData1;
            case "TARIFFDATA2":
                return activeItem.tariffData2;
            case "TARIFFDESCRIPTION":
                return activeItem.tariffDescription;
            case "TOTALPRICE":
                return activeItem.totalPriceFormatted;
            // Uses activeVehicle when it is non-empty, otherwise the lowest entry of a sorted copy
            // of vehicles, otherwise null.
            case "VRM":

                if (activeItem.activeVehicle != null && !activeItem.activeVehicle.isEmpty())
                    return activeItem.activeVehicle;
                else {
                    if (activeItem.vehicles != null) {
                        String [] vehicles = activeItem.vehicles.clone();
                        Arrays.sort(vehicles);
                        return vehicles[0];
                    }
                }
                return null;
        }

        // Reached only for fieldSource keywords not matched above.
        return "";
    }

    private void onCloseClicked(View view) {

        // Set before dismiss so the close button actually closes the dialog.
        dismissAllowed = true;
        dismiss();
    }

    /**
     * Keywords are applied in array order, so a later one overrides an earlier one of the same
     * kind: LARGE then SMALL leaves size 17 but keeps bold. Only LARGE sets bold, sizes are in
     * scaled pixels, and unknown keywords are ignored.
     */
    private void applyTextStyles(TextView label, String [] styles) {

        for (String style : styles) {

            switch (style) {
                case "CENTER":
                    label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    break;
                case "LEFT":
                    label.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                    break;
                case "RIGHT":
                    label.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                    break;
                case "LARGE":
                    label.setTextSize(32f);
                    label.setTypeface(null, Typeface.BOLD);
                    break;
                case "MEDIUM":
                    label.setTextSize(25f);
                    break;
                case "SMALL":
                    label.setTextSize(17f);
                    break;
                case "PADTOP":
                    // Padding is given in pixels and replaces any padding the label already had.
                    label.setPadding(8, 16, 8, 8);
                    break;
                default:
                    break;
            }
        }
    }
}
