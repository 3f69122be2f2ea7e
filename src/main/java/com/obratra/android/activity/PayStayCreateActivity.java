/*
 * Drives the flow for creating and paying for a stay at a location. It first resolves the location
 * from a deep link, the location picker or an intent extra. It then stacks the create, confirm and
 * payment fragments in R.id.content. Fragments report progress through setPaymentStep, which
 * either fetches the account's default payment method or submits the stay through ApiClient.
 * handleCreateResponse then branches on the server result to show an error dialog, launch a 3-D
 * Secure check, or finish with a success dialog, notification and shortcut. The shared details
 * object collects input across fragments and is turned into a request on every submit.
 */
package com.obratra.android.activity;

import app.core.ActivityHelper;
import app.core.FingerprintGate;
import app.core.LoginFlow;
import app.core.Prefs;
import app.core.SessionState;
import app.core.ShortcutHelper;

import app.dialogs.ActionDialog;
import app.dialogs.ContactDialog;
import app.dialogs.LoadingDialog;
import app.dialogs.ErrorDialog;
import app.dialogs.StayPaymentDialog;

import callback.ConfirmationListener;
import callback.NavigationController;
import callback.PaymentFlow;
import callback.StayPaymentListener;

import androidx.activity.result.contract.ActivityResultContracts;
import app.data.ApiClient;
import androidx.core.content.ContextCompat;

import com.obratra.android.R;
import com.obratra.android.fragment.ChangePasswordFragment;
import com.obratra.android.fragment.LoginFragment;
import com.obratra.android.fragment.PayStayCreateConfirmFragment;
import com.obratra.android.fragment.PayStayCreateFragment;
import com.obratra.android.fragment.PayStayCreatePaymentFragment;
import com.obratra.android.io.Request.LocationRequest;
import com.obratra.android.io.Request.PayStayCreateRequest;
import com.obratra.android.io.Response.PayStayCreateResponse;
import com.obratra.android.io.Response.StandardResponse;
import com.obratra.android.io.Response.TariffEndDateAndPriceResponse;
import com.obratra.android.objects.ActiveItem;
import com.obratra.android.objects.Location;
import com.obratra.android.objects.PayStayCreateDetails;
import com.obratra.android.objects.PaymentMethod;

import notifications.StayNotifier;

import android.Manifest;
import android.app.assist.AssistContent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Hosts the fragments of the flow and implements the payment-flow, stay-payment and navigation
 * callbacks they call back into.
 */
public class PayStayCreateActivity extends ObraTraActivity implements PaymentFlow, StayPaymentListener, NavigationController {

    private static final String TAG = "PayStayCreateActivity";
    /**
     * Generated once per activity instance and stamped onto every create request, so each
     * submission from this instance, including a resubmit after a 3-D Secure challenge, carries
     * the same token.
     */
    private final String requestToken = UUID.randomUUID().toString();

    @Nullable
    private Location location = null;

    /**
     * Created lazily by getCreateDetails; submitPayStayCreate and the 3-D Secure handlers read it
     * directly, so a fragment must have called getCreateDetails before any submit.
     */
    private PayStayCreateDetails details = null;
    private TariffEndDateAndPriceResponse tariffResponse = null;
    /**
     * Saved by showForgottenPassword so onActivityResult can rebuild the login screen with the
     * same return fragment and username.
     */
    private Fragment pendingFragment = null;
    private String username = "";
    /**
     * Taken from the deep link's m parameter and handed out as the payment reference.
     */
    private String machineCode = "";
    /**
     * Taken from the deep link's s parameter and copied into every create request.
     */
    private String launchVector = "";

    /**
     * Non-null while a loading dialog is open; the PayWithCard step and submitPayStayCreate share
     * this one dialog, and dismissProgress clears it.
     */
    private LoadingDialog progressDialog = null;
    /**
     * Kept from the last successful response so the notification can still be posted after the
     * notification permission is granted.
     */
    @Nullable
    private ActiveItem activeItem = null;
    /**
     * Set in onCreateOptionsMenu; until then updateMenuItems does nothing.
     */
    @Nullable
    private Menu menu;

     /*
     * Permissions
     */

    ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult((new ActivityResultContracts.RequestPermission()), this::onPermissionResult);

    /*
     * 3D Secure
     */

    ActivityResultLauncher<Intent> threeDLauncher =
            registerForActivityResult((new ActivityResultContracts.StartActivityForResult()),this::onThreeDResult);

    /*
     * Location search launcher
     */
    private final ActivityResultLauncher<Intent> locationSearchLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onLocationSearchResult);

    /**
     * Shows a short toast with the payment_complete text and opens no other screen.
     */
    @Override
    public void showLogin() {
        Toast.makeText(this, getString(R.string.payment_complete), Toast.LENGTH_SHORT).show();
    }

    /**
     * Creates the details object on first access so every caller shares one instance for the rest
     * of the flow.
     */
    @Override
    public PayStayCreateDetails getCreateDetails() {
        if (details == null)
            details = new PayStayCreateDetails();

        return details;
    }

    @Override
    public void setTariffEndDateAndPrice(TariffEndDateAndPriceResponse response) {
        tariffResponse = response;
    }

    @Override
    public void logout() {
        // The lock callback is optional, so every use in this class checks it for null first.
        if (FingerprintGate.lockCallback != null)
            FingerprintGate.lockCallback.logout();

        Toast.makeText(this, getString(R.string.incident_home_default), Toast.LENGTH_SHORT).show();

        ActivityHelper.exitToHome(this);
    }

    /**
     * Does nothing when no fragment carries the LOGIN_FRAGMENT tag; otherwise hides the login
     * fragment and rebuilds the create form for the current location.
     */
    @Override
    public void returnAfterLogin(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment login = fm.findFragmentByTag("LOGIN_FRAGMENT");

        if (login == null)
            return;

        fm.beginTransaction()
                .hide(login)
                .commit();

        ActivityHelper.hideKeyboard(this);
        // showPayStayCreateFragment removes any existing create fragment first, so the form is
        // rebuilt; a null location toasts and finishes the activity.
        showPayStayCreateFragment(location);
    }

    @Override
    public void onLoggedIn() {
        if (FingerprintGate.lockCallback != null)
            FingerprintGate.lockCallback.onLoggedIn();

        showPayStayCreateFragment(location);
    }

    @Override
    public void showChangePassword(Fragment fragment) {
        // Wraps the given fragment in a ChangePasswordFragment that returns to it, then swaps it
        // into the content area.
        fragment = ChangePasswordFragment.newInstance(this, fragment);
        replaceContentFragment(fragment);
    }

    /**
     * Single entry point for the steps the fragments report.
     */
    @Override
    public void setPaymentStep(PaymentStep step) {
        FragmentManager fm = getSupportFragmentManager();

        switch (step) {
            case ConfirmCancel:
                // Routes through the back dispatcher so the registered callback pops the confirm
                // fragment off the back stack.
                getOnBackPressedDispatcher().onBackPressed();
                break;

            case PaymentsOnAccount:
                // Payments on account skip card selection and submit straight away.
                submitPayStayCreate();
                break;

            case PayNow:
                // show payment method confirmation
                ActivityHelper.hideKeyboard(this);
                showConfirmFragment(fm);
                break;

            case PayWithCard:
                // A dialog opened here is reused by submitPayStayCreate if a saved card is found,
                // and closed on every other outcome.
                progressDialog = LoadingDialog.showFor(this, findViewById(R.id.root_view));

                // Only logged-in full accounts look up a saved default card; everyone else goes
                // straight to the card entry fragment.
                if (SessionState.isLoggedIn() && SessionState.hasFullAccount(this)) {
                    fetchPaymentMethod();
                } else {
                    onPaymentMethodChosen(null);
                    dismissProgress();
                }
                break;

            case PayWithCardConfirm:
                // Drops any 3-D Secure result from an earlier attempt before submitting the newly
                // confirmed card.
                if (details != null)
                    details.threeDResponse = null;

                submitPayStayCreate();
                break;
        }
    }

    @Override
    public String getPaymentReference() {
        return machineCode;
    }

    /**
     * Handles the forgotten-password screen started with request code 1879; on RESULT_OK the login
     * screen is shown again with the saved return fragment and username.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode) {
            case 1879:
                if (resultCode == RESULT_OK) {
                    replaceContentFragment(LoginFragment.newInstance(this, pendingFragment, username));
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Picks the starting point from the launch. A URI with an l parameter loads that location
     * code, and a URI without one opens the location picker. A plain intent uses the LOCATION
     * parcelable extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paystay_create);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ActivityHelper.setupWindow(this);
        ActivityHelper.applyWindowInsets(findViewById(R.id.root_view));

        // Listen for dismiss backstack change
        getSupportFragmentManager().addOnBackStackChangedListener(this::refreshPaymentMenu);

        Intent intent = getIntent();
        Uri uri = intent.getData();

        if (uri != null) {

            if (uri.getQueryParameter("l") != null) {
                // The lookup is asynchronous; the create fragment appears only when
                // onLocationLoaded receives a usable location.
                loadLocation(uri.getQueryParameter("l"));

                String.format("Location code: %s", uri.getQueryParameter("l"));

                if (uri.getQueryParameterNames().contains("m")) {
                    machineCode = uri.getQueryParameter("m");
                    String.format("Machine code: %s", machineCode);
                }

                if (uri.getQueryParameterNames().contains("s")) {
                    launchVector = uri.getQueryParameter("s");
                    String.format("Source: %s", launchVector);
                }

            } else {
                // No location code given, let the user pick a location
                openLocationSearch();
            }

        } else {
            // With no extras the method returns here, before the back-press callback below is
            // added.
            Bundle args = getIntent().getExtras();

            if (args == null)
                return;

            // Stores the location and shows the form in one step. A missing LOCATION extra gives
            // null, which makes showPayStayCreateFragment toast and finish.
            showPayStayCreateFragment(location = args.getParcelable("LOCATION"));
        }

        // Handle back-pressed by intercepting it
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Check if there is another fragment in the back-stack
                FragmentManager fm = getSupportFragmentManager();

                // Confirm and payment fragments are added with addToBackStack, so back walks
                // through them one at a time before leaving the create form.
                if (fm.getBackStackEntryCount() > 0 ) {
                    fm.popBackStack();
                } else {
                    // As task root, open the location picker instead of leaving
                    if (PayStayCreateActivity.this.isTaskRoot()) {
                        openLocationSearch();
                    } else {
                        ActivityHelper.hideKeyboard(PayStayCreateActivity.this);
                        // Disabling first stops the dispatcher from calling this same callback
                        // again, which would loop.
                        setEnabled(false);

                        // With this callback disabled, pass the back press on
                        getOnBackPressedDispatcher().onBackPressed();
                    }
                }
            }
        });
    }

    /**
     * Keeps the menu for later updates and hides the pin action where pinned shortcuts are
     * unsupported.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_paystay_create, menu);

        MenuItem item = menu.findItem(R.id.action_pin);

        if (item != null) {
            item.setVisible(ShortcutHelper.isPinShortcutSupported(this));
        }

        // Show or hide the install action for the current fragment
        refreshPaymentMenu();

        return true;
    }

    @Override
    public void onDismiss() {
        // Reports success to the caller before closing.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow goes through the back dispatcher, so it follows the same fragment-popping
        // rules as the back button.
        if (item.getItemId() == android.R.id.home)
            getOnBackPressedDispatcher().onBackPressed();
        else if (item.getItemId() == R.id.action_pin) {
            ShortcutHelper.requestPinShortcut(this, location);
            return true;

        } else if (item.getItemId() == R.id.install) {
            showInstallPrompt();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showDefaultScreen() { }

    @Override
    public void onViewTicket(int value) {
        // Returns the given value under RESULT_PAY_STAY_CREATE with RESULT_OK and closes.
        Intent intent = new Intent();
        intent.putExtra("RESULT_PAY_STAY_CREATE", value);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onProvideAssistContent(AssistContent assistContent) {
        super.onProvideAssistContent(assistContent);

        // Offers the location's pay-stay web URI to the assistant only when both the location and
        // the URI exist.
        if (location != null) {
            Uri webUri = location.getPayStayUri();

            if (webUri != null)
                assistContent.setWebUri(webUri);
        }
    }

    @Override
    public void returnAfterPasswordChange(Fragment fragment) {
        // Falls back to a fresh, argument-less create fragment when there is no fragment to return
        // to.
        replaceContentFragment(fragment == null ? new PayStayCreateFragment() : fragment);
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void showForgottenPassword(Fragment fragment, String username) {
        // Remembered for onActivityResult, which needs both once the password reset screen
        // returns.
        this.pendingFragment = fragment;
        this.username = username;

        Intent intent = new Intent(this, ForgottenPasswordActivity.class);
        intent.putExtra("username", username);
        startActivityForResult(intent, 1879);
    }

    @Override
    public TariffEndDateAndPriceResponse getTariffEndDateAndPrice() {
        return tariffResponse;
    }

    @Override
    public void onCreateAccount(int value) {
        // Hands the entered mobile number back under result code 3124, then closes.
        Intent intent = new Intent();
        intent.putExtra("ARG_MOBILE_NUMBER", getCreateDetails().mobileNumber);
        setResult(3124, intent);
        finish();
    }

    /*
     * Local
     */

    private void onPaymentMethodChosen(PaymentMethod pm) {
        // A saved card is stored in details and submitted at once. Null means the user must enter
        // a card, so the payment fragment is stacked over the confirm fragment, or re-shown if it
        // already exists. Nothing is shown when no confirm fragment exists.
        if (pm != null) {

            details.paymentMethod = pm;
            submitPayStayCreate();

        } else {
            FragmentManager fm = getSupportFragmentManager();

            Fragment fragment = fm.findFragmentByTag("PAY_STAY_CREATE_CONFIRM_PAYMENT");
            Fragment confirm = fm.findFragmentByTag("PAY_STAY_CREATE_CONFIRM");
            if (confirm == null)
                return;

            if (fragment == null) {
                fragment = PayStayCreatePaymentFragment.newInstance();
                // Added with its own back-stack entry so back returns to the confirm fragment,
                // using the same slide animations as the confirm step.
                fm.beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_right,
                                R.anim.slide_out_left,
                                R.anim.slide_in_left,
                                R.anim.slide_out_right)
                        .hide(confirm)
                        .addToBackStack("PAY_STAY_CREATE_CONFIRM_PAYMENT")
                        .add(R.id.content, fragment, "PAY_STAY_CREATE_CONFIRM_PAYMENT")
                        .commit();

            } else {
                // Re-showing an existing payment fragment adds no new back-stack entry.
                fm.beginTransaction()
                        .hide(confirm)
                        .show(fragment)
                        .commit();
            }
        }
    }

    /**
     * Builds the request from details in account or casual form depending on login state, stamps
     * the fixed token and launch source, and posts it.
     */
    private void submitPayStayCreate() {
        // Reuses a dialog left open by the PayWithCard step instead of opening a second one.
        if (progressDialog == null) {
            progressDialog = LoadingDialog.showFor(this, findViewById(R.id.root_view));
        }

        PayStayCreateRequest request;

        if (SessionState.isLoggedIn()) {
            request = details.toPayStayCreateRequest();
        } else {
            request = details.toPayStayCreateCasualRequest();
        }

        request.requestToken = requestToken;
        request.launchVector = launchVector;

        String requestString = request.toString();

        // Handed to the error dialog: confirming sends the user back to card entry, and cancelling
        // opens the contact dialog.
        final ConfirmationListener confirmation = new ConfirmationListener() {
            @Override
            public void onConfirm() {
                onPaymentMethodChosen(null);
            }

            @Override
            public void onCancel() {
                ContactDialog.create(PayStayCreateActivity.this).show();
            }
        };

        ApiClient.ApiCallback callback = new ApiClient.ApiCallback() {
            @Override
            public void errorHappened(String data, ApiClient.ApiResult error) {
                dismissProgress();

                ErrorDialog.create(PayStayCreateActivity.this, getString(R.string.cannot_reach_server)).show();
            }

            @Override
            public void receivedResult(String data, ApiClient.ApiResult result) throws UnsupportedEncodingException {
                PayStayCreateResponse response = PayStayCreateResponse.fromJSONString(data);

                // An unparsable body is handled like a network failure, which also closes the
                // progress dialog.
                if (response == null) {
                    errorHappened(data, result);
                    return;
                }

                dismissProgress();
                handleCreateResponse(response, confirmation);
            }
        };

        ApiClient client = new ApiClient();

        // Full accounts use the saved-card endpoint unless card details were typed in; every other
        // user goes to the casual endpoint with payment details.
        if (SessionState.isLoggedIn() && SessionState.hasFullAccount(this)) {

            if (details.didEnterPaymentDetails)
                client.createPayStayWithPaymentMethod(this, requestString, null, callback);
            else
                client.createPayStay(this, requestString, null, callback);

        } else {
            client.createPayStayCasualWithPaymentMethod(this, requestString, null, callback);
        }
    }

    /**
     * A null location toasts an error and finishes instead of showing the form.
     */
    private void showPayStayCreateFragment(@Nullable Location loc) {
        if (loc == null) {
            Toast.makeText(this, R.string.error_loading_location, Toast.LENGTH_SHORT).show();
            finish();

            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        PayStayCreateFragment fragment;

        Fragment create = fm.findFragmentByTag("PAY_STAY_CREATE");

        // Removing the old fragment first keeps a single fragment tagged PAY_STAY_CREATE.
        if (create != null) {
            fm.beginTransaction().remove(create).commit();
        }

        fragment = PayStayCreateFragment.newInstance(loc);
        // commitAllowingStateLoss lets this run from network callbacks that may arrive after the
        // activity state has been saved.
        fm.beginTransaction()
                .add(R.id.content, fragment, "PAY_STAY_CREATE")
                .commitAllowingStateLoss();
    }

    /**
     * Resolves a location code to a Location through the API and passes it to onLocationLoaded; a
     * failure only shows an error dialog.
     */
    private void loadLocation(String locationCode) {
        LocationRequest request = new LocationRequest();
        request.locationCode = locationCode;

        ApiClient client = new ApiClient();
        ApiClient.ApiCallback callback = new ApiClient.ApiCallback() {
            @Override
            public void errorHappened(String data, ApiClient.ApiResult error) {
                ErrorDialog.create(PayStayCreateActivity.this, getString(R.string.location_request_failed))
                        .show();
            }

            @Override
            public void receivedResult(String data, ApiClient.ApiResult result) {
                Location loc = Location.fromJSONString(data);
                onLocationLoaded(loc);
            }
        };

        client.getLocationDetailsFromCode(this, request.toString(), ApiClient.findContentView(this), callback);
    }

    /**
     * Does nothing when no dialog is open; otherwise lets it close and forgets it, so the next
     * submit opens a new one.
     */
    private void dismissProgress() {
        if (progressDialog == null)
            return;

        progressDialog.allowDismiss();
        progressDialog = null;
    }

    /**
     * An unparsable location is ignored.
     */
    private void onLocationLoaded(@Nullable Location loc) {
        if (loc == null)
            return;

        // AUTHENTICATION_FAILED logs out and ERROR reopens the picker with a toast. Any other
        // result is taken as a loaded location: it is stored and shown, and a login check starts.
        switch (loc.result) {

            case "AUTHENTICATION_FAILED":
                logout();
                break;

            case "ERROR":
                openLocationSearch();
                Toast.makeText(this, R.string.location_result_error, Toast.LENGTH_SHORT).show();
                break;

            default:
                this.location = loc;
                showPayStayCreateFragment(loc);
                LoginFlow.checkLogin(this, this);
                break;
        }
    }

    /**
     * Branches on the server result; any result other than the four named cases is treated as a
     * successful create.
     */
    private void handleCreateResponse(PayStayCreateResponse response, ConfirmationListener confirmation) throws UnsupportedEncodingException {
        //noinspection DataFlowIssue
        switch (response.result) {
            case "AUTHENTICATION_FAILED":
                if (FingerprintGate.lockCallback != null)
                    FingerprintGate.lockCallback.logout();
            break;

            case "ERROR":
            case "FAILED":
                new ActionDialog(this, confirmation, response.resultDescription).show();
            break;

            case "THREED_CHALLENGE":
                // let user complete

                details.setThreeDResponseFromRequest(response.threeDRequestDetails);

                Intent webIntent = new Intent(PayStayCreateActivity.this, ThreeDSecureCheckActivity.class);
                webIntent.putExtra("ARG_DETAILS", response.threeDRequestDetails);

                threeDLauncher.launch(webIntent);
            break;

            default:
                // A successful create may return a login token, which is kept as a casual-account
                // session.
                storeLoginToken(response.loginToken);
                // Remembers the vehicle registration for the next stay.
                Prefs.putStringPreference(this, "PREFERENCE_PREVIOUS_VEHICLE_REG", details.VRM);

                maybeShowNotification(response.stayItem);
                showLocationPrompt();

                new StayPaymentDialog(this, response, this).show();
            break;
        }
    }

    private void onPermissionResult(@Nullable Boolean result) {
        // On refusal nothing more happens; the notification is posted only once permission is
        // granted.
        if (!result)
            return;

        // We should now be able to show a notification
        showNotification();
    }

    /**
     * A failed or cancelled challenge discards the stored challenge data and shows an error. A
     * result without the ARG_DETAILS array returns without resubmitting.
     */
    private void onThreeDResult(ActivityResult result) {
        if (result.getResultCode() != RESULT_OK) {
            details.threeDResponse = null;
            ErrorDialog.create(this, getString(R.string.three_d_challenge_failed)).show();

            return;
        }

        Intent resultIntent = result.getData();
        if (resultIntent == null)
            return;

        String[] details = resultIntent.getStringArrayExtra("ARG_DETAILS");

        if (details == null)
            return;

        // The check returns three strings, written in order as CRes, PARes and MD; with fewer than
        // three they are skipped and the request is still resubmitted.
        if (details.length >= 3) {
            this.details.threeDResponse.setCRes(details[0]);
            this.details.threeDResponse.setPARes(details[1]);
            this.details.threeDResponse.setMD(details[2]);
        }

        submitPayStayCreate();
    }

    private void onLocationSearchResult(ActivityResult result) {
        // Cancelling the picker closes this activity. Any other non-OK code is ignored.
        if (result.getResultCode() == RESULT_CANCELED)
            finish();
        else if(result.getResultCode() != RESULT_OK)
            return;

        Intent data = result.getData();

        if (data == null)
            return;

        // A returned l extra is loaded the same way as a deep-link location code.
        if (data.hasExtra("l"))
            loadLocation(data.getStringExtra("l"));
    }

    private void refreshPaymentMenu() {
        // Passes whatever fragment is currently found in R.id.content on to updateMenuItems.
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.content);
        updateMenuItems(top);
    }

    private void onMenuActionClicked(final MenuItem item, View view) {
        onOptionsItemSelected(item);
    }

    private void openLocationSearch() {
        Intent intent = new Intent(this, LocationSearchActivity.class);
        locationSearchLauncher.launch(intent);
    }

    /**
     * Asks for the account's default payment method. A usable card goes to onPaymentMethodChosen,
     * which submits and leaves the progress dialog open for the submit. A FAILED or ERROR result,
     * or a lost login, sends the user to card entry instead.
     */
    private void fetchPaymentMethod() {
        ApiClient client = new ApiClient();

        ApiClient.ApiCallback callback = new ApiClient.ApiCallback() {
            @Override
            public void errorHappened(String data, ApiClient.ApiResult error) {
                dismissProgress();

                ErrorDialog.create(PayStayCreateActivity.this, getString(R.string.payment_method_request_failed)).show();
            }

            @Override
            public void receivedResult(String data, ApiClient.ApiResult result) {
                // The same body is parsed twice: first as a generic response to check for
                // AUTHENTICATION_FAILED, then as a PaymentMethod.
                StandardResponse response = StandardResponse.fromJSONString(data);

                if (response == null) {
                    errorHappened(data, result);
                    return;
                }

                if ("AUTHENTICATION_FAILED".equals(response.result)) {
                    dismissProgress();
                    if (FingerprintGate.lockCallback != null)
                        FingerprintGate.lockCallback.logout();

                    return;
                }

                PaymentMethod pm = PaymentMethod.fromJSONString(data);

                if (pm != null) {

                    if (SessionState.isLoggedIn()
                            && !pm.result.equals("FAILED")
                            && !pm.result.equals("ERROR")) {

                        onPaymentMethodChosen(pm);

                    } else {
                        onPaymentMethodChosen(null);
                        dismissProgress();
                    }

                } else {
                    errorHappened(data, result);
                }
            }
        };

        client.getDefaultPaymentMethod(this, ApiClient.findContentView(this), callback);
    }

    private void replaceContentFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // replace removes every fragment in the content area and adds no back-stack entry, so back
        // cannot return to what was shown before.
        fm.beginTransaction().replace(R.id.content, fragment).commit();
    }

    private void storeLoginToken(String token) {
        // A null or empty token is ignored, so a response without one keeps the current session.
        if (token == null || token.isEmpty())
            return;

        // Updates the in-memory session, persists the token and the casual-account flag, then
        // notifies the lock callback.
        SessionState.sessionToken = token;
        Prefs.putStringPreference(this, "PREFERENCE_LOGIN_TOKEN", SessionState.sessionToken);
        Prefs.putBooleanPreference(this, "PREFERENCE_CASUAL_ACCOUNT", true);

        if (FingerprintGate.lockCallback != null)
            FingerprintGate.lockCallback.onLoggedIn();
    }

    /**
     * Does nothing without a create fragment. Otherwise it hides the form and stacks the confirm
     * fragment with a back-stack entry, so back reveals the form again.
     */
    private static void showConfirmFragment(FragmentManager fm) {
        Fragment fragment = fm.findFragmentByTag("PAY_STAY_CREATE");

        if (fragment == null)
            return;

        Fragment confirm = PayStayCreateConfirmFragment.newInstance();
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_out_left,
                        R.anim.slide_in_left,
                        R.anim.slide_out_right)
                .hide(fragment)
                .addToBackStack("PAY_STAY_CREATE_CONFIRM")
                .add(R.id.content, confirm,"PAY_STAY_CREATE_CONFIRM")
                .commit();
    }

    private void showNotification() {
        StayNotifier.showStayNotification(this,
                StayNotifier.NotificationType.NotificationCashlessParking,
                activeItem);
    }

    /**
     * Instant apps never post the notification, and a null item posts nothing.
     */
    private void maybeShowNotification(ActiveItem item) {
        if (getPackageManager().isInstantApp())
            return;

        if (item == null)
            return;

        // Stored before any permission request so showNotification can still use it when the
        // result arrives.
        activeItem = item;

        // From API 33 POST_NOTIFICATIONS is a runtime permission; if it is missing it is requested
        // and onPermissionResult posts later, while earlier versions post at once.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                showNotification();
                return;
            }

            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            showNotification();
        }
    }

    /**
     * Shows the install action only in an instant app while the create fragment is on top.
     */
    private void updateMenuItems(@Nullable Fragment top) {
        if (menu == null)
            return;

        MenuItem item = menu.findItem(R.id.install);

        if (item == null)
            return;

        item.setVisible((top instanceof PayStayCreateFragment) && getPackageManager().isInstantApp());

        if (!item.isVisible())
            return;

        View view = item.getActionView();
        if (view == null)
            return;

        // A custom action view does not trigger the menu's own selection callback, so its clicks
        // are forwarded to onOptionsItemSelected by hand.
        view.setOnClickListener(v -> {
            onMenuActionClicked(item, v);
        });
    }

    /**
     * Adds a dynamic shortcut for the current location except in instant apps.
     */
    private void showLocationPrompt() {
        if (getPackageManager().isInstantApp())
            return;

        ShortcutHelper.addDynamicShortcut(this, location);
    }
}
