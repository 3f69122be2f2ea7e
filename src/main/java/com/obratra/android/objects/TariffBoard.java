/*
 * Builds TableLayout rows in code for two boards: EV charger prices and a location's tariff bands.
 * Both load methods only append rows to the table they are given and never clear it. Each one adds
 * a coloured header row, then one data row per item with alternating background colours. Padding
 * sizes come from the three getters, which convert fixed dp values to pixels for the given
 * Activity. Within one call, a single LayoutParams object is shared by every cell of the same
 * kind. loadTariffsToTable adds a new header whenever the heading text changes, so tariff details
 * need to arrive grouped by heading to get one header per group.
 */
package com.obratra.android.objects;

import app.core.ActivityHelper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.obratra.android.R;

public class TariffBoard {

    /**
     * 30dp in pixels; used for header row padding and for the left and right cell margins.
     */
    public static int getHeaderRowPadding(Activity activity){
        return ActivityHelper.dpToPx(activity, 30);
    }

    /**
     * 5dp in pixels, used as padding inside the heading text.
     */
    public static int getHeaderTextPadding(Activity activity){
        return ActivityHelper.dpToPx(activity, 5);
    }


    /**
     * 30dp in pixels, used as the top and bottom cell margins.
     */
    public static int getVerticalPadding(Activity activity){
        return ActivityHelper.dpToPx(activity, 30);
    }


    /**
     * Adds nothing if the table has no context. evChargers must be non-null, because the for-each
     * loop reads it directly. Each data row holds five cells: image, name, power, price and
     * status.
     */
    public static void loadChargersToTable(Activity activity, TableLayout tariffBoardTableLayout, EVCharger[] evChargers){
        Context context = tariffBoardTableLayout.getContext();
        if(context == null) {
            return;
        }
        int headerTextPadding = getHeaderTextPadding(activity);
        int headerRowPadding = getHeaderRowPadding(activity);
        int verticalPadding = getVerticalPadding(activity);

        TableRow.LayoutParams headerTextParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        // Span 5 lets the heading stretch across all five columns of the data rows below it.
        headerTextParams.span = 5;

        TableRow.LayoutParams imageViewParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        imageViewParams.leftMargin = headerRowPadding;
        imageViewParams.rightMargin = headerRowPadding;
        imageViewParams.bottomMargin = verticalPadding;
        imageViewParams.topMargin = verticalPadding;
        // Overrides the WRAP_CONTENT width with a fixed 25dp, so every charger icon gets the same
        // column width.
        imageViewParams.width = ActivityHelper.dpToPx(activity, 25);

        // This one object is shared by the four text cells of every row, so changing it affects
        // all of them.
        TableRow.LayoutParams dataTextParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        dataTextParams.leftMargin = headerRowPadding;
        dataTextParams.rightMargin = headerRowPadding;
        dataTextParams.bottomMargin = verticalPadding;
        dataTextParams.topMargin = verticalPadding;


        //create new header row
        TableRow headerRow = new TableRow(tariffBoardTableLayout.getContext());
        headerRow.setBackgroundColor(activity.getColor(R.color.MainColour));
        headerRow.setPadding(headerRowPadding, headerRowPadding, headerRowPadding, headerRowPadding);
        TextView headingTextView = new TextView(context);
        headingTextView.setLayoutParams(headerTextParams);
        headingTextView.setPadding(headerTextPadding, headerTextPadding, headerTextPadding, headerTextPadding);
        headingTextView.setTextColor(activity.getColor(R.color.textWhite));
        headingTextView.setText(R.string.evChargerPrices);
        headingTextView.setTypeface(headingTextView.getTypeface(), Typeface.BOLD);
        headerRow.addView(headingTextView);
        tariffBoardTableLayout.addView(headerRow);

        //loop over all the chargers and add to view
        boolean isAlternating = true;
        // isAlternating starts as true, so the first charger row uses colour 1, the second colour
        // 2, and so on.
        for(EVCharger evCharger : evChargers){
            // create a new table row and the required views
            TableRow dataRow = new TableRow(context);
            ImageView chargerImage = new ImageView(context);
            chargerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            TextView chargerName = new TextView(context);
            TextView chargerPower = new TextView(context);
            TextView chargerPrice = new TextView(context);
            TextView chargerStatus = new TextView(context);

            if(isAlternating){
                dataRow.setBackgroundColor(activity.getColor(R.color.alternatingRowColour1));
                isAlternating = false;
            }else{
                dataRow.setBackgroundColor(activity.getColor(R.color.alternatingRowColour2));
                isAlternating = true;
            }
            chargerImage.setImageDrawable(AppCompatResources.getDrawable(context, evCharger.getIconResource()));
            chargerName.setText(evCharger.getChargerName());
            chargerName.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            // %s prints whatever getMaxPower returns in its string form, followed directly by
            // "kW".
            chargerPower.setText(String.format("%skW", evCharger.getMaxPower()));
            chargerPower.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            // %.2f rounds to two decimal places, for example 0.456 becomes "£0.46/kWh";
            // String.format uses the default locale, so the decimal separator follows the device
            // setting.
            chargerPrice.setText(String.format("£%.2f/kWh", evCharger.getCostPerUnit()));
            chargerPrice.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            // Status text, background and text colour all come from the charger, so each row's
            // badge matches that charger's own state.
            chargerStatus.setText(evCharger.getChargerStatusText(context));
            chargerStatus.setBackground(evCharger.getChargerStatusBackground(context));
            chargerStatus.setTextColor(evCharger.getChargerStatusTextColour(context));
            chargerStatus.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            chargerImage.setLayoutParams(imageViewParams);
            chargerName.setLayoutParams(dataTextParams);
            chargerPower.setLayoutParams(dataTextParams);
            chargerPrice.setLayoutParams(dataTextParams);
            chargerStatus.setLayoutParams(dataTextParams);

            // add the views to the table row and add to table
            dataRow.addView(chargerImage);
            dataRow.addView(chargerName);
            dataRow.addView(chargerPower);
            dataRow.addView(chargerPrice);
            dataRow.addView(chargerStatus);

            tariffBoardTableLayout.addView(dataRow);
        }
    }

    /**
     * selectedLocation.tariffDetails must be non-null. Rows have two cells, duration and price,
     * and headers span both.
     */
    public static void loadTariffsToTable(Activity activity, TableLayout tariffBoardTableLayout, Location selectedLocation){
        int headerTextPadding = getHeaderTextPadding(activity);
        int headerRowPadding = getHeaderRowPadding(activity);
        int verticalPadding = getVerticalPadding(activity);

        TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        tableRowParams.leftMargin = headerRowPadding;
        tableRowParams.rightMargin = headerRowPadding;
        tableRowParams.bottomMargin = verticalPadding;
        tableRowParams.topMargin = verticalPadding;

        TableRow.LayoutParams headerTextParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        // Span 2 matches the two cells of each tariff data row.
        headerTextParams.span = 2;

        //loop over all the tariff band details and add to view
        String currentHeading = "";
        for(int i = 0; i < selectedLocation.tariffDetails.length; i++){
            // A header is added before the first detail and whenever the heading differs from the
            // one before it. For example, headings A, A, B give headers before the first and third
            // rows.
            if(currentHeading.equals("") || !currentHeading.equals(selectedLocation.tariffDetails[i].heading)) {
                //create new header row
                TableRow headerRow = new TableRow(tariffBoardTableLayout.getContext());
                headerRow.setBackgroundColor(activity.getColor(R.color.MainColour));
                headerRow.setPadding(headerRowPadding, headerRowPadding, headerRowPadding, headerRowPadding);
                TextView headingTextView = new TextView(tariffBoardTableLayout.getContext());
                currentHeading = selectedLocation.tariffDetails[i].heading;
                headingTextView.setLayoutParams(headerTextParams);
                headingTextView.setPadding(headerTextPadding, headerTextPadding, headerTextPadding, headerTextPadding);
                headingTextView.setTextColor(activity.getColor(R.color.textWhite));
                headingTextView.setText(currentHeading);
                headingTextView.setTypeface(headingTextView.getTypeface(), Typeface.BOLD);
                headerRow.addView(headingTextView);
                tariffBoardTableLayout.addView(headerRow);
            }

            // create a new table row and the required views
            TableRow dataRow = new TableRow(tariffBoardTableLayout.getContext());
            TextView durationData = new TextView(tariffBoardTableLayout.getContext());
            TextView priceData = new TextView(tariffBoardTableLayout.getContext());
            // Colour follows the detail index i, not the position within a heading group, and
            // header rows do not shift it. For example, a second group that starts at i = 3 begins
            // with colour 2.
            if(i % 2 == 0){
                dataRow.setBackgroundColor(activity.getColor(R.color.alternatingRowColour1));
            }else{
                dataRow.setBackgroundColor(activity.getColor(R.color.alternatingRowColour2));
            }

            durationData.setLayoutParams(tableRowParams);
            priceData.setLayoutParams(tableRowParams);
            durationData.setText(selectedLocation.tariffDetails[i].duration);
            priceData.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
            // Shows the detail's description when it has one, otherwise its formatted price.
            priceData.setText(selectedLocation.tariffDetails[i].getTariffPriceOrDescription());

            // add the views to the table row and add to table
            dataRow.addView(durationData);
            dataRow.addView(priceData);
            tariffBoardTableLayout.addView(dataRow);
        }
    }
}
