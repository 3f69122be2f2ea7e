/*
 * Check box built from an inflated layout holding an icon and a label. The constructor stores the
 * context and inflates the layout. setChecked then records the state and swaps the icon drawable
 * and the label colour to match it.
 */
package com.obratra.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.obratra.android.R;

import androidx.appcompat.content.res.AppCompatResources;

public class CustomCheckBox extends ConstraintLayout {

    private boolean checked = false;
    private ImageView iconView = null;
    private TextView labelView = null;

    public CustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context field must be set before initViews, because inflate and the drawable lookups
        // read it.
        this.context = context;
        initViews();
    }

    private void initViews() {
        inflate(context, R.layout.view_custom_check_box, this);
        iconView = findViewById(R.id.checkbox_ivIcon);
        labelView = findViewById(R.id.checkbox_tvLabel);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        // The flag is stored before the view check, so isChecked stays correct even when the icon
        // or label is missing.
        this.checked = checked;

        if (iconView == null || labelView == null) {
            return;
        }

        if (checked) {
            iconView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_checkbox_checked));
            labelView.setTextColor(getContext().getColor(R.color.textColorPositiveCheckBox));
        } else {
            iconView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_checkbox_unchecked));
            labelView.setTextColor(getContext().getColor(R.color.textColorNegativeCheckBox));
        }
    }

    public void setText(String text) {
        if (labelView == null) {
            return;
        }
        labelView.setText(text);
    }

    private Context context;
}
