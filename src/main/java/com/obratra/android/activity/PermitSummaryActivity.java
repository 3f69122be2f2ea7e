/*
 * Shows the account's activatable authorities and permits, restricted to the one type code passed
 * in the launch intent. Each onResume and each swipe-to-refresh calls loadPermits, whose callback
 * stops the refresh indicator and hands the response to parseSummary. parseSummary stops on error
 * or authentication results. Otherwise it filters both arrays into filteredAuthorities and
 * filteredPermits; setupList sorts and binds them to the recycler, and showAuthorityDescription
 * reads them. Because setupList sorts filteredAuthorities in place before the description is read,
 * the description comes from the authority whose name sorts first.
 */
package com.obratra.android.activity;

import app.adapters.AuthorityAdapter;

import app.data.ApiClient;

import callback.NavigationController;

import app.core.ActivityHelper;
import app.core.FingerprintGate;

import databinding.ActivityPermitSummaryBinding;

import app.dialogs.ErrorDialog;

import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.obratra.android.R;
import com.obratra.android.io.Response.StandardResponse;
import com.obratra.android.objects.ActivatableAuthority;
import com.obratra.android.objects.ActivatablePermit;
import com.obratra.android.objects.ActiveItems;

import java.util.ArrayList;
import java.util.Collection;

public final class PermitSummaryActivity extends ObraTraActivity {
    public static final Companion Companion = new Companion();

    private ActivityPermitSummaryBinding binding;

    /**
     * Holds the authorities matching typeCode from the latest response, or null when typeCode or
     * the response array is null; setupList reorders this array in place.
     */
    private ActivatableAuthority[] filteredAuthorities;

    private ActivatablePermit[] filteredPermits;

    private final String emptyMessage = "";

    /**
     * Read once in onCreate from the TYPE_CODE extra; when it is absent this stays null and both
     * filters return null, so no list is built.
     */
    private String typeCode;

    /**
     * Keeps, in their original order, the authorities whose type code equals typeCode exactly;
     * Intrinsics.areEqual tolerates a null code, which never matches the non-null typeCode.
     * Example: codes A, B, A with typeCode A give a two-element array, and a non-null input with
     * no match gives an empty array rather than null.
     */
    private final ActivatableAuthority[] filterAuthorities(ActivatableAuthority[] activatableAuthorityArr) {
        String typeCode = this.typeCode;
        if (typeCode == null || activatableAuthorityArr == null) {
            return null;
        }
        Collection<ActivatableAuthority> collection = new ArrayList();
        for (ActivatableAuthority activatableAuthority : activatableAuthorityArr) {
            if (Intrinsics.areEqual(activatableAuthority.getTypeCode(), typeCode)) {
                collection.add(activatableAuthority);
            }
        }
        return collection.toArray(new ActivatableAuthority[0]);
    }

    /**
     * Same rule as filterAuthorities, applied to each permit's typeCode field.
     */
    private final ActivatablePermit[] filterPermits(ActivatablePermit[] activatablePermitArr) {
        String typeCode = this.typeCode;
        if (typeCode == null || activatablePermitArr == null) {
            return null;
        }
        Collection<ActivatablePermit> collection = new ArrayList();
        for (ActivatablePermit activatablePermit : activatablePermitArr) {
            if (Intrinsics.areEqual(activatablePermit.typeCode, typeCode)) {
                collection.add(activatablePermit);
            }
        }
        return collection.toArray(new ActivatablePermit[0]);
    }

    /**
     * Each call starts a new request, and both callbacks clear the swipe indicator so it stops
     * whether the load succeeds or fails.
     */
    private final void loadPermits() {
        new ApiClient().getAccountActivePermits(this, ApiClient.findContentView(this), new ApiClient.ApiCallback() {
            @Override
            public void errorHappened(String errorMessage, ApiClient.ApiResult apiResult) {
                binding.swipeRefresh.setRefreshing(false);
                ErrorDialog.create(PermitSummaryActivity.this, PermitSummaryActivity.this.getString(R.string.summary_text_failed_load)).show();
            }

            @Override
            public void receivedResult(String response, ApiClient.ApiResult apiResult) {
                binding.swipeRefresh.setRefreshing(false);
                PermitSummaryActivity.this.parseSummary(response);
            }
        });
    }

    private static final void onRefresh(PermitSummaryActivity permitSummaryActivity) {
        permitSummaryActivity.loadPermits();
    }

    /**
     * A null response object leaves both filtered arrays null rather than empty.
     */
    private final void applyItems(ActiveItems activeItems) {
        ActivatableAuthority[] activatableAuthorityArr;
        ActivatablePermit[] activatablePermitArr;
        if (activeItems != null) {
            activatableAuthorityArr = activeItems.activatableAuthorities;
        } else {
            activatableAuthorityArr = null;
        }
        this.filteredAuthorities = filterAuthorities(activatableAuthorityArr);
        if (activeItems != null) {
            activatablePermitArr = activeItems.activatablePermits;
        } else {
            activatablePermitArr = null;
        }
        this.filteredPermits = filterPermits(activatablePermitArr);
    }

    /**
     * Binds the recycler only when there is at least one filtered authority and the permit array
     * is non-null; otherwise the recycler keeps whatever adapter it already had, so a refresh that
     * returns nothing does not clear an earlier list.
     */
    private final void setupList() {
        ActivatableAuthority[] activatableAuthorityArr = this.filteredAuthorities;
        boolean isEmpty = false;
        if (activatableAuthorityArr == null || activatableAuthorityArr.length == 0) {
            isEmpty = true;
        }
        if (!isEmpty && this.filteredPermits != null) {
            if (activatableAuthorityArr.length > 1) {
                // Sorts the field's own array in place, so later reads of filteredAuthorities,
                // such as in showAuthorityDescription, see name order.
                kotlin.collections.ArraysKt.sortWith(activatableAuthorityArr, new AuthorityNameComparator());
            }
            binding.permitList.setLayoutManager(new LinearLayoutManager(this));
            binding.permitList.setAdapter(new AuthorityAdapter(activatableAuthorityArr, this.filteredPermits));
        }
    }

    /**
     * ERROR and FAILED show the description as a toast, and AUTHENTICATION_FAILED logs out through
     * FingerprintGate when a lock callback is set; all three return without touching the list. Any
     * other result, including SUCCESS or a null result, parses the same response text as
     * ActiveItems and rebuilds the list.
     */
    private final void parseSummary(String response) {
        StandardResponse standardResponse = StandardResponse.fromJSONString(response);
        String result = standardResponse.result;
        if (result != null) {
            int hashCode = result.hashCode();
            // Each hash comparison only narrows the choice and the equals call decides, so text
            // with a matching hash but different content falls through to the item parsing below.
            if (hashCode != -1515255836) {
                if (hashCode == 66247144) {
                    if (result.equals("ERROR")) {
                        Toast.makeText(this, standardResponse.resultDescription, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else if (hashCode == 2066319421 && result.equals("FAILED")) {
                    Toast.makeText(this, standardResponse.resultDescription, Toast.LENGTH_SHORT).show();
                    return;
                }
            } else if (result.equals("AUTHENTICATION_FAILED")) {
                NavigationController navigationController = FingerprintGate.lockCallback;
                if (navigationController != null) {
                    navigationController.logout();
                    return;
                }
                return;
            }
        }
        // setupList has to run before showAuthorityDescription so that the description is taken
        // from the sorted array.
        applyItems(ActiveItems.fromJSONString(response));
        setupList();
        if (this.emptyMessage.length() == 0) {
            showAuthorityDescription();
        }
        binding.headerText.setText(getString(R.string.summary_text_available_items));
    }

    /**
     * Reads the first element of filteredAuthorities, which after setupList's sort is the one
     * whose name sorts first; a null array, an empty array or an empty description leaves the
     * existing text unchanged.
     */
    private final void showAuthorityDescription() {
        ActivatableAuthority[] activatableAuthorityArr = this.filteredAuthorities;
        CharSequence productDescription = null;
        if (activatableAuthorityArr != null) {
            ActivatableAuthority activatableAuthority = kotlin.collections.ArraysKt.firstOrNull(activatableAuthorityArr);
            if (activatableAuthority != null) {
                productDescription = activatableAuthority.getProductDescription();
            }
        }
        if (productDescription != null && productDescription.length() != 0) {
            binding.descriptionText.setText(getString(R.string.summary_text_authority_details, productDescription));
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        binding = ActivityPermitSummaryBinding.inflate(getLayoutInflater());
        setContentView(binding.rootLayout);
        clearCurrentFragment();
        ActivityHelper.setupWindow(this);
        ActivityHelper.applyWindowInsets(binding.rootLayout);
        // Stays null if the launching intent has no TYPE_CODE extra.
        this.typeCode = getIntent().getStringExtra("TYPE_CODE");
        binding.swipeRefresh.setOnRefreshListener(() -> onRefresh(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here refreshes the data each time the screen returns to the foreground,
        // including right after onCreate.
        loadPermits();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
