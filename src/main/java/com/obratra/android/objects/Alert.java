/*
 * Models a server alert that can be passed between Android components as a Parcelable, and runs
 * the check for active system messages. checkSystemMessages sends a request through ApiClient, and
 * its callback routes the reply by result code: logout on authentication failure, a toast on
 * error, otherwise a SystemMessageFragment. A static list holds the IDs of hidden alerts and is
 * shared by every caller in the process. The Parcel constructor and writeToParcel must handle the
 * same fields in the same order, with null dates encoded as -1.
 */
package com.obratra.android.objects;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.data.ApiClient;
import app.core.FingerprintGate;
import app.dialogs.ErrorDialog;
import callback.NavigationController;

import com.obratra.android.R;
import com.obratra.android.fragment.SystemMessageFragment;
import com.obratra.android.io.Request.StandardRequest;
import com.obratra.android.io.Response.AlertResponse;
import com.obratra.android.io.Response.StandardResponse;

import java.util.ArrayList;
import java.util.Date;

public class Alert implements Parcelable {

    public enum AlertType {
        INFO, WARNING, DANGER
    }

    public int alertID;
    public String alertCode;
    public String authorityCode;
    public String alertType;
    public String alertParent;
    public String alertPosition;
    public String messageTitle1;
    public String messageTitle2;
    public String messageBody;
    public String associatedURL;
    public boolean isHideable;
    public boolean isCustom;
    public int listOrder;
    public Date dateTimeLogged = null;
    public boolean disabled;
    public Date dateTimeValidFrom = null;
    public Date dateTimeValidTo = null;
    public Date dateTimeDisabled = null;

    /**
     * Process-wide store of hidden alert IDs; this class never writes it anywhere, so it is empty
     * again whenever the class is loaded afresh.
     */
    private static final ArrayList<Integer> hiddenAlertIds = new ArrayList<>();

    /**
     * Appends without a duplicate check, so hiding the same alert twice stores its ID twice.
     */
    public static void cacheHiddenAlert(int alertID) {
        hiddenAlertIds.add(alertID);
    }

    /**
     * Returns the list itself, so a caller that changes it changes what every later reader sees.
     */
    public static ArrayList<Integer> getHiddenAlertIds() {
        return hiddenAlertIds;
    }

    //Check if a new SystemMessage is active and display if so
    public static void checkSystemMessages(Activity activity, FragmentManager fragmentManager) {
        ApiClient apiClient = new ApiClient();

        // Both outcomes of the request land here; the activity and fragment manager are captured
        // from the arguments and must still be usable when the reply arrives.
        ApiClient.ApiCallback callback = new ApiClient.ApiCallback() {
            @Override
            public void errorHappened(String errorResponse, ApiClient.ApiResult resultType) {
                Context context = activity.getApplicationContext();
                ErrorDialog.create(activity, context.getString(R.string.generic_error_message)).show();
            }

            @Override
            public void receivedResult(String result, ApiClient.ApiResult resultType) {
                // Replies tagged with any other call type are ignored.
                if (resultType == ApiClient.ApiResult.getSystemMessage) {
                    // The reply is first read as a generic response to get its result code; if
                    // that parse gives null, nothing is shown.
                    StandardResponse std = StandardResponse.fromJSONString(result);
                    if (std != null) {
                        switch (std.result) {
                            case "AUTHENTICATION_FAILED":
                                // Logout runs only when a lock callback has been registered;
                                // otherwise the failure is dropped.
                                NavigationController nav = FingerprintGate.lockCallback;
                                if (nav != null) {
                                    nav.logout();
                                }
                                break;
                            case "ERROR":
                            case "FAILED":
                                Toast.makeText(activity, std.resultDescription, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                // Any other result code is treated as success, and the same JSON
                                // is parsed a second time as an AlertResponse to reach the message
                                // details.
                                AlertResponse alertResponse = AlertResponse.fromJSONString(result);
                                // A fragment is added only when there is at least one message
                                // detail.
                                if (alertResponse != null && alertResponse.messageDetails != null && alertResponse.messageDetails.length != 0) {
                                    SystemMessageFragment systemMessageFragment = SystemMessageFragment.newInstance(alertResponse.messageDetails);
                                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                                    transaction.add(
                                            R.id.generic_content_container,
                                            systemMessageFragment
                                    );
                                    // Permits the commit even after the activity has saved its
                                    // state, since the reply can arrive late; in that case the
                                    // added fragment may be lost on a state restore.
                                    transaction.commitAllowingStateLoss();
                                }
                                break;
                        }
                    }
                }
            }
        };

        // Starts the asynchronous call with a default StandardRequest serialised by toString; the
        // outcome comes back through the callback above.
        apiClient.getSystemMessage(activity, new StandardRequest().toString(), ApiClient.findContentView(activity), callback);
    }

    public static final Creator<Alert> CREATOR = new Creator<Alert>() {
        @Override
        public Alert createFromParcel(Parcel in) {
            return new Alert(in);
        }

        @Override
        public Alert[] newArray(int size) {
            return new Alert[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field on one
     * side only shifts every later read.
     */
    protected Alert(Parcel in) {
        alertID = in.readInt();
        alertCode = in.readString();
        authorityCode = in.readString();
        alertType = in.readString();
        alertParent = in.readString();
        alertPosition = in.readString();
        messageTitle1 = in.readString();
        messageTitle2 = in.readString();
        messageBody = in.readString();
        associatedURL = in.readString();
        // Each boolean travels as one byte, 1 for true and 0 for false.
        isHideable = in.readByte() != 0;
        isCustom = in.readByte() != 0;
        listOrder = in.readInt();
        disabled = in.readByte() != 0;
        // A stored -1 means the date was null; any other value is milliseconds since the epoch, so
        // 0 becomes the epoch instant itself, not null.
        long dateTime = in.readLong();
        dateTimeLogged = dateTime == -1 ? null : new Date(dateTime);
        dateTime = in.readLong();
        dateTimeValidFrom = dateTime == -1 ? null : new Date(dateTime);
        dateTime = in.readLong();
        dateTimeValidTo = dateTime == -1 ? null : new Date(dateTime);
        dateTime = in.readLong();
        dateTimeDisabled = dateTime == -1 ? null : new Date(dateTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(alertID);
        dest.writeString(alertCode);
        dest.writeString(authorityCode);
        dest.writeString(alertType);
        dest.writeString(alertParent);
        dest.writeString(alertPosition);
        dest.writeString(messageTitle1);
        dest.writeString(messageTitle2);
        dest.writeString(messageBody);
        dest.writeString(associatedURL);
        dest.writeByte((byte) (isHideable ? 1 : 0));
        dest.writeByte((byte) (isCustom ? 1 : 0));
        dest.writeInt(listOrder);
        dest.writeByte((byte) (disabled ? 1 : 0));
        // Null dates are written as -1 so the constructor can restore them as null.
        dest.writeLong(dateTimeLogged == null ? -1 : dateTimeLogged.getTime());
        dest.writeLong(dateTimeValidFrom == null ? -1 : dateTimeValidFrom.getTime());
        dest.writeLong(dateTimeValidTo == null ? -1 : dateTimeValidTo.getTime());
        dest.writeLong(dateTimeDisabled == null ? -1 : dateTimeDisabled.getTime());
    }
}
