/*
 * Sends form-encoded POST requests to the app's server and hands the response text back through a
 * callback. Each public request method builds a body that starts with a T= command, usually
 * followed by a J= payload. It then picks an ApiResult label and starts a RequestTask. The task
 * can show a progress view before the call, performs the POST on a background thread, and then, on
 * the UI thread, hides the view and routes the outcome. Transport errors and unparseable responses
 * go to errorHappened, a maintenance result opens a system message dialog, and anything else goes
 * to receivedResult. The session token and login credentials are read from shared SessionState
 * fields at the time each request is made.
 */
package app.data;

import app.core.SessionState;
import app.dialogs.SystemMessageDialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.obratra.android.R;
import com.obratra.android.io.Response.StandardResponse;
import com.obratra.android.io.Response.SystemMessageResponse;
import com.obratra.android.objects.DeviceInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Instances hold no state, because each call creates its own task, so one client can start several
 * requests at once.
 */
public class ApiClient {

    /**
     * The result type of the response received from the server.
     */
    public enum ApiResult {
        /**
         * The label is chosen by the calling request method, not read from the reply. Several
         * methods share one label: createPayStay, createPayStayWithPaymentMethod and
         * createPayStayCasualWithPaymentMethod all report createPayStay, so a listener cannot tell
         * them apart by this value.
         */
        getServerSettings, getLocations, getLocationDetails, getAccountVehicles, getPayStayDurations,
        getMerchants, createPayStay, getEVSessionStatus, attemptLogin, createPaymentMethod,
        getAccountActiveItems, cancelEVSessionAndStay, cancelPayStay, getAccountReceipts,
        getDefaultPaymentMethod, getAccountReceipt, forgottenPIN, updatePassword,
        registerFromPayStay, getTariffEndDateAndPrice, activateVisitor, setPermitDetails, saveVehicleDetail, activateVisitorConfirm, getPermitDetails, getPayStayExtendDurations, closeAccount, getSystemMessage, saveMemberDetails
    }

    public void getServerSettings(Context context, View view, ApiCallback listener){
        // Commands without a payload send only T=. The task later appends the session token and
        // device data.
        new RequestTask(listener, context, "T=GETSERVERSETTINGS", ApiResult.getServerSettings, view).execute();
    }

    public void getLocations(Context context, String payload, View view, ApiCallback listener) {
        // The payload is appended verbatim after J=, with no encoding here, so payload X becomes
        // the body T=GETLOCATIONS&J=X before the task adds its own fields.
        new RequestTask(listener, context, "T=GETLOCATIONS&J=" + payload, ApiResult.getLocations, view).execute();
    }

    public void getLocationDetails(Context context, String payload, View view, ApiCallback listener) {
        new RequestTask(listener, context, "T=GETLOCATIONDETAILS&J=" + payload, ApiResult.getLocationDetails, view).execute();
    }

    public void getAccountVehicles(Context context, View view, ApiCallback listener) {
        new RequestTask(listener, context, "T=GETACCOUNTVEHICLES", ApiResult.getAccountVehicles, view).execute();
    }

    public void getPayStayDurations(Context context, String payload, View view, ApiCallback listener) {
        new RequestTask(listener, context, "T=GETPAYSTAYDURATIONS&J=" + payload, ApiResult.getPayStayDurations, view).execute();
    }

    public void getPayStayExtendDurations(Context context, String payload, View view, ApiCallback listener) {
        new RequestTask(listener, context, "T=GETPAYSTAYEXTENDDURATIONS&J=" + payload, ApiResult.getPayStayExtendDurations, view).execute();
    }

    public void getMerchants(Context context, View view, ApiCallback listener) {
        new RequestTask(listener, context, "T=GETMERCHANTS", ApiResult.getMerchants, view).execute();
    }

    public void getSystemMessage(Context context, String payload, View view, ApiCallback listener) {
        new RequestTask(listener, context, "T=GETSYSTEMMESSAGE&J=" + payload, ApiResult.getSystemMessage, view).execute();
    }

    public void createPayStay(Context context, String payload, View view, ApiCallback listener) {
        new RequestTask(listener, context, "T=CREATEPAYSTAY&J=" + payload, ApiResult.createPayStay, view).execute();
    }

    public void createPayStayWithPaymentMethod(Context context, String payload, View view, ApiCallback listener) {
        // Reports the same createPayStay label as the plain and casual pay-stay creators.
        new RequestTask(listener, context, "T=CREATEPAYSTAYWITHPAYMENTMETHOD&J=" + payload, ApiResult.createPayStay, view).execute();
    }

    public void createPayStayCasualWithPaymentMethod(Context context, String payload, View view, ApiCallback listener) {
        new RequestTask(listener, context, "T=CREATEPAYSTAYCASUALWITHPAYMENTMETHOD&J=" + payload, ApiResult.createPayStay, view).execute();
    }


    public void createPaymentMethod(Context context, String payload, View view, ApiCallback listener) {
        new RequestTask(listener, context, "T=CREATEPAYMETHOD&J=" + payload, ApiResult.createPaymentMethod, view).execute();
    }

    public void getLocationDetailsFromCode(Context context, String payload, View view, ApiCallback listener) {
        // Reports getLocationDetails, the same label as the lookup by payload.
        new RequestTask(listener, context, "T=GETLOCATIONDETAILSFROMCODE&J=" + payload, ApiResult.getLocationDetails, view).execute();
    }

    public void attemptLogin(Context context, View view, ApiCallback listener) {
        // Always shows the progress view when one is passed.
        attemptLoginWithProgress(context, view, listener, true);
    }

    /**
     * Credentials come from SessionState at call time, so they must be set before this is called.
     * With showProgress false the view is replaced by null, and the task then shows no progress
     * indicator.
     */
    public void attemptLoginWithProgress(Context context, View view, ApiCallback listener, boolean showProgress) {
        new RequestTask(listener, context,
                "T=ATTEMPTLOGIN&U=" + encodeFormValue(SessionState.customerName)
                        + "&P=" + encodeFormValue(SessionState.customerCode),
                ApiResult.attemptLogin, showProgress ? view : null).execute();
    }

    /**
     * String.valueOf turns a null value into the text null before encoding, so a missing value is
     * sent as that word rather than throwing. UTF-8 is a charset every Java platform must support,
     * so the checked exception is rethrown unchecked.
     */
    private static String encodeFormValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void getAccountActiveStays(Context context, View view, ApiCallback listener) {
        // Active stays and active permits both report getAccountActiveItems, so the listener needs
        // its own record of which one it asked for.
        new RequestTask(listener, context, "T=GETACCOUNTACTIVESTAYS", ApiResult.getAccountActiveItems, view).execute();
    }

    public void getAccountActivePermits(Context context, View view, ApiCallback listener) {
        new RequestTask(listener, context, "T=GETACCOUNTACTIVEPERMITS", ApiResult.getAccountActiveItems, view).execute();
    }

    public void getAccountReceipts(Context context, String payload, View view, ApiCallback listener) {
        new RequestTask(listener, context, "T=GETRECEIPTS&J=" + payload, ApiResult.getAccountReceipts, view).execute();
    }

    public void getEVSessionStatus(Context context, String payload, View view, ApiCallback listener) {
        new RequestTask(listener, context, "T=GETEVSESSIONSTATUS&J=" + payload, ApiResult.getEVSessionStatus, view).execute();
    }

    public void getDefaultPaymentMethod(Context context, View view, ApiCallback listener) {
        new RequestTask(listener, context, "T=GETPAYMETHODDEFAULT", ApiResult.getDefaultPaymentMethod, view).execute();
    }

    public void getTariffEndDateAndPrice(Context context, String payload, View view, ApiCallback listener) {
        new RequestTask(listener, context, "T=GETTARIFFENDDATEANDPRICE&J=" + payload, ApiResult.getTariffEndDateAndPrice, view).execute();
    }

    public void activateVisitor(Context context, String payload, View view, ApiCallback listener){
        new RequestTask(listener, context, "T=ACTIVATEVISITOR&J=" + payload, ApiResult.activateVisitor, view).execute();
    }

    public void getVisitorActivateConfirmData(Context context, String payload, View view, ApiCallback listener){
        new RequestTask(listener, context, "T=GETVISITORACTIVATECONFIRMDATA&J=" + payload, ApiResult.activateVisitorConfirm, view).execute();
    }

    public void setPermitDetails(Context context, String payload, View view, ApiCallback listener){
        new RequestTask(listener, context, "T=SETPERMITDETAILS&J=" + payload, ApiResult.setPermitDetails, view).execute();
    }

    public void saveVehicleDetail(Context context, String payload, View view, ApiCallback listener){
        new RequestTask(listener, context, "T=SAVEVEHICLEDETAIL&J=" + payload, ApiResult.saveVehicleDetail, view).execute();
    }

    public void saveMemberDetails(Context context, String payload, View view, ApiCallback listener){
        new RequestTask(listener, context, "T=SAVEMEMBERDETAILS&J=" + payload, ApiResult.saveMemberDetails, view).execute();
    }
    public void getAccountReceipt(Context context, String payload, View view, ApiCallback listener) {
        new RequestTask(listener, context, "T=GETRECEIPT&J=" + payload, ApiResult.getAccountReceipt, view).execute();
    }

    public void updatePassword(Context context, String payload, View view, ApiCallback listener) {
        new RequestTask(listener, context, "T=UPDATEPASSWORD&J=" + payload, ApiResult.updatePassword, view).execute();
    }

    public void closeAccount(Context context, View view, ApiCallback listener) {
        new RequestTask(listener, context, "T=CLOSEACCOUNTREQUEST", ApiResult.closeAccount, view).execute();
    }

    public void forgottenPin(Context context, String payload, View view, ApiCallback listener) {
        new RequestTask(listener, context, "T=FORGOTTENPIN&J=" + payload, ApiResult.forgottenPIN, view).execute();
    }

    public void registerFromPayStay(Context context, String payload, View view, ApiCallback listener) {
        new RequestTask(listener, context, "T=REGISTERFROMPAYSTAY&J=" + payload, ApiResult.registerFromPayStay, view).execute();
    }

    public void cancelPayStay(Context context, String payload, View view, ApiCallback listener) {
        new RequestTask(listener, context, "T=CANCELPAYSTAY&J=" + payload, ApiResult.cancelPayStay, view).execute();
    }

    public void cancelEVSessionAndStay(Context context, String payload, View view, ApiCallback listener) {
        new RequestTask(listener, context, "T=CANCELEVSESSIONANDSTAY&J=" + payload, ApiResult.cancelEVSessionAndStay, view).execute();
    }

    public void cancelEVSession(Context context, String payload, View view, ApiCallback listener) {
        // Reports cancelEVSessionAndStay, the same label as the combined cancel.
        new RequestTask(listener, context, "T=CANCELEVSESSION&J=" + payload, ApiResult.cancelEVSessionAndStay, view).execute();
    }

    /**
     * Interface to aid in handling task responses.
     */
    public interface ApiCallback {

        /**
         * Receives either the exception text from the network call or, when parsing or
         * receivedResult itself throws, the raw response body.
         */
        void errorHappened(String errorMessage, ApiResult responseType);

        /**
         * Called on the UI thread with the whole body, but only when it parses as a
         * StandardResponse whose result is not SYSTEM_MAINTENANCE. Any exception it throws turns
         * into an errorHappened call carrying that same body.
         */
        void receivedResult(String response, ApiResult responseType) throws UnsupportedEncodingException;

    }

    /**
     * AsyncTask implementation to run HTTP requests in the background.
     * Server's response type indicates the result type of the request.
     */
    public static class RequestTask extends AsyncTask {

        /**
         * Created only in onPreExecute's branch for a missing view, and dismissed in the matching
         * branch of onPostExecute.
         */
        ProgressDialog progressDialog = null;
        /**
         * The constructor sets this to whether a view was passed; false means no progress
         * indicator is shown or hidden.
         */
        Boolean useInlineView = true;

        /**
         * When true, the body gets L= followed by the URL-encoded session token; the five-argument
         * constructor always passes true.
         */
        boolean sendLoginToken = true;

        /**
         * An empty value makes the dialog title fall back to Loading, and the constructor always
         * resets it to empty.
         */
        String loadingMessage = "";
        Context context;
        String requestBody;
        ApiResult responseType;
        View view = null;

        ApiCallback listener;

        /**
         * Both fields start empty. A non-empty errorMessage after the background step selects the
         * error path in onPostExecute, so responseBody is only read when errorMessage stays empty.
         */
        String errorMessage = "";
        String responseBody = "";

        public RequestTask(ApiCallback listener, Context context, String data, ApiResult responseType, View view) {
            this(listener, context, data, responseType, view, true);
        }

        public RequestTask(ApiCallback listener, Context context, String data, ApiResult responseType, View view, boolean sendLoginToken) {
            this.context = context;
            this.requestBody = data;
            this.responseType = responseType;
            this.useInlineView = view == null ? false : true;
            this.loadingMessage = "";
            this.view = view;
            this.listener = listener;
            this.sendLoginToken = sendLoginToken;
        }

        /**
         * Builds the body as requestBody, then the L= token field, then &D= followed by
         * DeviceInfo's text. For example, T=GETMERCHANTS becomes
         * T=GETMERCHANTS&L=<token>&D=<device>.
         */
        private String postRequest() throws IOException {

            StringBuilder totalRequest = new StringBuilder(requestBody);

            // A system property with this name overrides the built-in endpoint.
            String postUrl = System.getProperty("obratra.api.url", "https://live.gateway.example/device/ConsumerSmartPhone.aspx");

            URL url = new URL(postUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            //add request header
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // 15 000 ms each for connecting and for reading, so a stalled server ends in a
            // SocketTimeoutException that doInBackground records as the error text.
            connection.setConnectTimeout(1000 * 15);
            connection.setReadTimeout(1000 * 15);

            // The separator is added only when some command text is already present.
            if (totalRequest.length() > 0) { totalRequest.append("&"); }
            if (sendLoginToken) {
                // Encoded so that characters such as & or = inside the token cannot split the form
                // fields.
                totalRequest.append("L=").append(URLEncoder.encode(SessionState.sessionToken, "UTF-8"));
            }
            totalRequest.append("&D=").append(new DeviceInfo(context));
            String urlParameters = totalRequest.toString();

            // Send post request
            connection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            // getResponseCode waits for the reply. Any status other than 200 is read from the
            // error stream, so the body of an error reply still reaches onPostExecute as a normal
            // response.
            int responseCode = connection.getResponseCode();
            url.toString();

            BufferedReader in;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            } else {
                in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
            }

            StringBuilder response = new StringBuilder();

            String inputLine;
            // readLine drops the line breaks, so a multi-line reply is joined into one line.
            // MerchantLoader relies on this when it reads a cache file back with a single
            // readLine.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }

            in.close();
            response.toString().length();
            return response.toString();

        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // The raw AsyncTask hands over an Object[], and the cast to Integer[] holds only if
            // the progress values are Integers.
            this.reportProgress((Integer[])values);
        }

        protected void reportProgress(Integer... values) {
            super.onProgressUpdate(values);
        }


        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // Runs off the UI thread. Any exception, including timeouts, is stored as text
                // instead of thrown, and the null return carries nothing because results travel in
                // fields.
                responseBody = postRequest();
            } catch (Exception e) {
                // Some exceptions carry no message, so toString supplies at least the class name.
                errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                //Must always close progress indicator
                if (useInlineView) {
                    if (view == null) {
                        progressDialog.dismiss();
                    } else {
                        view.setVisibility(View.GONE);
                    }
                }
                // An error from the background step skips parsing entirely.
                if (!errorMessage.isEmpty()) {
                    listener.errorHappened(errorMessage, responseType);
                } else {
                    try {
                        StandardResponse standardResponse = StandardResponse.fromJSONString(responseBody);
                        // When the parser returns null, the listener gets neither callback.
                        if (standardResponse == null) {
                            return;
                        }
                        // A maintenance result replaces the normal callback. The body is parsed
                        // again as a system message and shown in a dialog, and the listener is not
                        // called.
                        if(standardResponse.result.equals("SYSTEM_MAINTENANCE")){
                            SystemMessageResponse systemMessageResponse = SystemMessageResponse.fromJSONString(responseBody);
                            SystemMessageDialog.create(context, systemMessageResponse).show();
                        } else{
                            listener.receivedResult(responseBody, responseType);
                        }
                    } catch (Exception e) {
                        // Reached when parsing throws or receivedResult throws; the listener gets
                        // the raw body as its error message.
                        listener.errorHappened(responseBody, responseType);
                    }
                }
            } catch (Exception e) {
                // Exceptions from the progress handling or from errorHappened end here and are
                // discarded, so a failing callback does not propagate out of onPostExecute.
                e.getClass().toString();
            }

        }


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the indicator is visible before the
            // request starts.
            super.onPreExecute();
            if (useInlineView) {
                if (view == null) {
                    String title = loadingMessage.equals("") ? "Loading" : loadingMessage;
                    progressDialog = ProgressDialog.show(context, title, "Please wait", true);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Returns the root view of activity's content.
     */
    public static View findContentView(Activity activity) {
        // A null activity yields null rather than throwing.
        if (activity == null) {
            return null;
        }

        // findViewById returns null when the current layout has no content_frame.
        return activity.findViewById(R.id.content_frame);
    }

    /**
     * Returns a Gson instance using the API's date format and field naming.
     */
    public static Gson createGson() {
        GsonBuilder builder = new GsonBuilder();
        // The pattern has no time zone or fraction-of-second part, so API date strings must match
        // it exactly to parse.
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // UPPER_CAMEL_CASE maps a Java field named locationId to the JSON key LocationId.
        builder.setFieldNamingPolicy(com.google.gson.FieldNamingPolicy.UPPER_CAMEL_CASE);
        return builder.create();
    }
}
