/*
 * Hosts a single PaymentCreateFragment for entering a payment method and returns the outcome to
 * the caller. A created method comes back as a string extra with RESULT_OK. Backing out, or the
 * fragment asking for any account screen other than payment management, gives RESULT_CANCELED. The
 * caller's ARG_SAVE_INPUT extra sets whether the fragment saves the input, defaulting to true.
 */
package com.obratra.android.activity;

import app.core.ActivityHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import callback.PaymentMethodListener;

import com.obratra.android.R;
import com.obratra.android.fragment.PaymentCreateFragment;
import com.obratra.android.objects.PaymentMethod;

public class PaymentActivity extends ObraTraActivity implements PaymentMethodListener {

    public static String EXTRA_SAVE_INPUT = "ARG_SAVE_INPUT";
    public static String EXTRA_PAYMENT_METHOD = "RET_PAYMENT_METHOD";

    private void showPaymentCreate(boolean persist) {
        PaymentCreateFragment frag = new PaymentCreateFragment();
        // Registered before the fragment is shown so its creation and navigation events reach
        // onPaymentMethodCreated and setContent.
        frag.setAccountDetailsCallback(this);
        frag.saveInput = persist;

        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction tc = fm.beginTransaction();
        tc.replace(R.id.payment_content, frag);
        tc.commit();
    }

    @Override
    public void onBackPressed() {
        // Back cancels the whole activity instead of popping fragments.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        ActivityHelper.setupWindow(this);
        ActivityHelper.applyWindowInsets(findViewById(R.id.root_view));

        boolean persist = true;

        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle args = getIntent().getExtras();

            // Without the extra, persist keeps its default of true.
            if (args.containsKey(EXTRA_SAVE_INPUT))
                persist = args.getBoolean(EXTRA_SAVE_INPUT);
        }

        showPaymentCreate(persist);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setContent(AccountScreen screen) {
        // Any screen other than payment management ends this activity
        if (screen != AccountScreen.PaymentManagement) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onPaymentMethodCreated(PaymentMethod method) {
        Intent intent = new Intent();
        // The method travels as its toString form under RET_PAYMENT_METHOD, so the caller must
        // parse it back.
        intent.putExtra(EXTRA_PAYMENT_METHOD, method.toString());

        setResult(RESULT_OK, intent);
        finish();
    }
}
