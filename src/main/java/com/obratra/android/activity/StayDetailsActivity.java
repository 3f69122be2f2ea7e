/*
 * Shows one stay record's details in a dialog, with rows built from the record's template.
 * onCreate reads the ActiveItem from the ACTIVE_ITEM extra. It finishes with a toast if the item,
 * its template or the details container is missing. Otherwise addTemplateDetails inflates one row
 * for each usable template detail into detailsLayout. TEXT rows take their text from
 * resolveFieldValue, which maps a source keyword to a field of the stored activeItem. Status rows
 * compare the stay's begin and end times with the current time. Both kinds of row may be restyled
 * by applyTextStyles. The filled layout is then taken out of the screen and shown as the view of
 * an AlertDialog; its close button, back and home all finish the activity.
 */
package com.obratra.android.activity;

import app.core.ActivityHelper;
import androidx.appcompat.content.res.AppCompatResources;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obratra.android.R;
import com.obratra.android.objects.ActiveItem;
import com.obratra.android.objects.ActiveItemTemplate;
import com.obratra.android.objects.ActiveItemTemplateDetails;
import com.obratra.android.objects.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Screen for viewing the details of a stay record.
 *
 * A stay record has a {@link ActiveItemTemplate template}, which can have
 * {@link ActiveItemTemplateDetails zero or more details}, and the details
 * layout is built to match those items and shown in a dialog.
 */
public class StayDetailsActivity extends ObraTraActivity {

    /**
     * The container that rows are added to. It is taken out of the activity layout and becomes the
     * dialog's content.
     */
    private LinearLayout detailsLayout;

    /**
     * Read from the intent in onCreate. The row builders use it without a null check, and onCreate
     * returns before calling them when it is null.
     */
    private ActiveItem activeItem = null;

    /**
     * Adds Active Stay details to body view.
     *
     * @param template The template whose details are shown.
     */
    private void addTemplateDetails(ActiveItemTemplate template) {
        ActiveItemTemplateDetails[] details = template.details;
        // A null array ends the activity. An empty array still gets the spacer and the close
        // button.
        if (details == null) {
            Toast.makeText(this, "Cannot display null details.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        View spacerView;
        View headerView;
        // Rows are added in array order. Null entries and entries with no field type are skipped.
        for (ActiveItemTemplateDetails detail : details) {
            if (detail == null) {
                continue;
            }
            ActiveItemTemplateDetails.FieldType fieldType = detail.getFieldType();
            if (fieldType == null) {
                continue;
            }
            // Only TEXT and ITEM_STATUS_BLOCK add rows; any other field type adds nothing.
            switch (fieldType) {
                case TEXT:
                    headerView = View.inflate(this, R.layout.active_details_text_item, null);
                    TextView tvLabelText = headerView.findViewById(R.id.tv_label);
                    if (tvLabelText != null) {
                        // The text comes from the fieldSource keyword. For example, TOTALPRICE
                        // shows activeItem.totalPriceFormatted.
                        tvLabelText.setText(resolveFieldValue(detail.fieldSource));
                        if (detail.fieldStyle != null)
                            applyTextStyles(tvLabelText, detail.fieldStyle);
                    }
                    detailsLayout.addView(headerView);
                    break;
                case ITEM_STATUS_BLOCK:
                    headerView = View.inflate(this, R.layout.active_details_status_item, null);
                    String labelInfo = "";
                    int textColor = 0;
                    ImageView imageView = headerView.findViewById(R.id.icon);
                    if (imageView != null) {
                        // The checks run in order. A start still in the future wins, then an end
                        // already passed, and otherwise the stay is running. For example, start
                        // yesterday and end tomorrow gives the active label and the green colour.
                        // A start exactly at now is not after now, so it falls through to the end
                        // check.
                        if (activeItem.dateTimeBeginStay.after(new Date())) {
                            imageView.setImageResource(R.drawable.ic_time_outline_white_24);
                            labelInfo = getString(R.string.stay_status_future);
                            textColor = R.color.EVStayColourBlue;
                        } else if (activeItem.dateTimeEndStay.before(new Date())) {
                            imageView.setImageResource(R.drawable.ic_time_outline_black_24);
                            labelInfo = getString(R.string.stay_status_expired);
                            textColor = R.color.EVStayColourExpired;
                        } else {
                            imageView.setImageResource(R.drawable.ic_time_outline_green_24);
                            labelInfo = getString(R.string.stay_status_active);
                            textColor = R.color.EVStayColourGreen;
                        }
                    }
                    TextView tvLabelStatus = headerView.findViewById(R.id.tv_label);
                    if (tvLabelStatus != null) {
                        tvLabelStatus.setText(labelInfo);
                        // textColor holds a colour resource id, which is resolved to a colour
                        // value here.
                        tvLabelStatus.setTextColor(getColor(textColor));
                        // Style traits run after setTextColor and change only size, alignment or
                        // padding.
                        if (detail.fieldStyle != null)
                            applyTextStyles(tvLabelStatus, detail.fieldStyle);
                    }
                    detailsLayout.addView(headerView);
                    break;
                default:
                    break;
            }
        }
        // The spacer and close button are appended after every detail row, so they sit at the
        // bottom of the dialog.
        View closeItemView = View.inflate(this, R.layout.active_details_button_close_item, null);
        final Button button = closeItemView.findViewById(R.id.btnClose);
        if (button != null) {
            button.setBackground(AppCompatResources.getDrawable(this, R.drawable.policy_button));
            // The click goes to onCloseClicked, which finishes the activity.
            button.setOnClickListener(v -> onCloseClicked(v));
        }
        spacerView = View.inflate(this, R.layout.active_details_spacer_item, null);
        detailsLayout.addView(spacerView);
        detailsLayout.addView(closeItemView);
    }

    /**
     * Updates appearance parts of a text view.
     *
     * Applies each named styling trait (size, alignment or padding) to the
     * given text view; unknown names are ignored.
     *
     * @param tv The text view to change.
     * @param texts The names of the styling traits to apply.
     */
    private void applyTextStyles(TextView tv, String[] texts) {
        // Traits are applied in array order, so a later size or alignment overrides an earlier
        // one. For example, LARGE then SMALL ends at 17.
        for (String text : texts) {
            switch (text) {
                case "LARGE":
                    // setTextSize with a single argument uses scaled-pixel units, so this is 32sp.
                    tv.setTextSize(32);
                    break;
                case "MEDIUM":
                    tv.setTextSize(25);
                    break;
                case "SMALL":
                    tv.setTextSize(17);
                    break;
                case "LEFT":
                    tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                    break;
                case "RIGHT":
                    tv.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                    break;
                case "CENTER":
                    tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    break;
                case "PADTOP":
                    // Padding values are raw pixels: 8 left, 16 top, 8 right and 8 bottom. They
                    // replace any padding set before.
                    tv.setPadding(8,16,8,8);
                    break;
            }
        }
    }

    /**
     * Resolves details field based on its Instruction.
     *
     * @param fieldSource Case sensitive String.
     * @return Mapped field of the active item, or an empty string.
     */
    private String resolveFieldValue(String fieldSource) {
        String resolvedField = "";
        // An unlisted keyword, such as lowercase locationname, matches no case and returns the
        // initial empty string.
        switch (fieldSource) {
            case "LOCATIONNAME":
                resolvedField = activeItem.location.locationName;
                break;
            case "AREANAME":
                resolvedField = activeItem.location.areaName;
                break;
            case "TOTALPRICE":
                resolvedField = activeItem.totalPriceFormatted;
                break;
            case "STARTDATETIME":
                // The pattern becomes two-digit day, month and year, followed by 24-hour hours and
                // minutes.
                String datePattern = String.format("%s %s","dd/MM/yy", "HH:mm");
                // A new formatter is built on each call, using the app locale from DeviceInfo.
                SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, DeviceInfo.getApplicationLocale(this));
                resolvedField = dateFormat.format(activeItem.dateTimeBeginStay);
                break;
            case "TARIFFDESCRIPTION":
                resolvedField = activeItem.tariffDescription;
                break;
        }
        return resolvedField;
    }

    /**
     * Provides the Stay Details close button listener.
     *
     * @param view The clicked close button.
     */
    private void onCloseClicked(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity directly.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stay_details);
        //Keep the soft keyboard hidden.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        //Apply default settings.
        ActivityHelper.setupWindow(this);

        LinearLayout topLL = findViewById(R.id.container_screen);
        ActivityHelper.applyWindowInsets(topLL);

        // A missing extra leaves activeItem null, and the check below turns that into a toast and
        // a finish.
        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                Bundle extras = getIntent().getExtras();
                if (extras.containsKey("ACTIVE_ITEM")) {
                    activeItem = (ActiveItem) extras.get("ACTIVE_ITEM");
                }
            }
        }

        // Each guard returns right after finish, because finish does not stop this method. Without
        // the returns, addTemplateDetails could run with no item, template or container.
        if (activeItem == null) {
            Toast.makeText(this, "Unable to initialise details without active item.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (activeItem.template == null) {
            Toast.makeText(this, "Unable to initialise details without item templates.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        detailsLayout = findViewById(R.id.layDetails);
        if (detailsLayout == null) {
            Toast.makeText(this, "Failed to initialise layout.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Rows are built while the layout is still inside the screen container.
        addTemplateDetails(activeItem.template);
        if (topLL != null) {
            // Removes the layout from the screen container so the dialog can host it. A view that
            // still has a parent cannot be added to another one.
            topLL.removeView(detailsLayout);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(detailsLayout);
        // Padding is in raw pixels. It is set after the view is handed to the builder, but the
        // dialog shows the same view object, so the change still applies.
        detailsLayout.setPadding(8,16,8,32);
        // Builds and shows the dialog in one call; no reference to the dialog is kept.
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home goes through onBackPressed, which finishes, and the call still falls through to
            // the superclass.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
