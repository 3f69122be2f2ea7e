/*
 * Lets the user pick a different active vehicle for an existing stay and sends that change to the
 * server. create stores the context and active item, and onCreate uses them to fill a recycler
 * list from the item's vehicles. The Yes button reads the adapter's selection, wraps it in a
 * PermitChange request and posts it through ApiClient. The server reply decides the outcome: most
 * results close the dialog, authentication failure triggers logout, and errors show a toast while
 * the dialog stays open.
 */
package app.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.RecentVehicleListAdapter;
import app.core.FingerprintGate;

import app.data.ApiClient;

import com.obratra.android.R;
import com.obratra.android.io.Request.PermitChange;
import com.obratra.android.io.Response.StandardResponse;
import com.obratra.android.objects.ActiveItem;

public class VehicleChangeDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Set only by create; the public constructor leaves this field and activeItem null.
     */
    private Context context = null;

    private ActiveItem activeItem = null;

    private RecentVehicleListAdapter adapter = null;

    /**
     * Package-level accessor for the private context field.
     */
    static Context contextOf(VehicleChangeDialog dialog) {
        return dialog.context;
    }

    public static VehicleChangeDialog create(Context context, ActiveItem activeItem) {
        VehicleChangeDialog dialog = new VehicleChangeDialog(context);
        dialog.context = context;
        dialog.activeItem = activeItem;

        return dialog;
    }

    public VehicleChangeDialog(Context context) {
        super(context);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.buttonYes:
                // The adapter exists only if onCreate found the recycler view; without it the
                // click does nothing.
                if (adapter != null) {
                    // A one-element array, so the change carries exactly the selected vehicle.
                    String[] changeDetail = new String[1];

                    changeDetail[0] = adapter.getSelectedVehicle();

                    PermitChange permitChange = new PermitChange();
                    // stayId ties the change to the stay of the item passed to create.
                    permitChange.stayId = activeItem.stayID;
                    permitChange.changeType = PermitChange.ChangeType.ACTIVE_VEHICLE.getValue();
                    permitChange.changeDetails = changeDetail;

                    // The request body is permitChange.toString(). The owner activity's content
                    // view is handed to ApiClient along with the callback.
                    new ApiClient().setPermitDetails(context, permitChange.toString(), ApiClient.findContentView(getOwnerActivity()),
                            new ApiClient.ApiCallback() {
                                @Override
                                public void receivedResult(String response, ApiClient.ApiResult result) {


                                    StandardResponse standardResponse = StandardResponse.fromJSONString(response);

                                    // Java tries the named cases before default whatever their
                                    // order, so only results other than these three strings close
                                    // the dialog.
                                    switch (standardResponse.result) {
                                        default:
                                            dismiss();
                                            break;
                                        case "AUTHENTICATION_FAILED":
                                            // With a lock callback set, logout runs and the dialog
                                            // is left open; without one, the case just ends.
                                            if (FingerprintGate.lockCallback != null) {
                                                FingerprintGate.lockCallback.logout();
                                                return;
                                            }
                                            break;
                                        case "ERROR":
                                        case "FAILED":
                                            Toast.makeText(getContext(), standardResponse.resultDescription, Toast.LENGTH_SHORT).show();
                                            break;
                                    }

                                }

                                @Override
                                public void errorHappened(String responseString, ApiClient.ApiResult result) {

                                    // Transport errors only show a toast, and the dialog stays
                                    // open.
                                    ToastHelper.makeToast(VehicleChangeDialog.this.context, VehicleChangeDialog.this.context.getString(R.string.error_changing_vehicle)).show();
                                }
                            });
                }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing active item ends setup before the layout is set, so no buttons are wired.
        if (activeItem == null) {
            Toast.makeText(context, context.getString(R.string.error_no_active_permit), Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }

        setContentView(R.layout.change_vehicle_dialog);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        if (recyclerView != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setHasFixedSize(false);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            // The adapter gets the stay's vehicles together with the current active vehicle.
            adapter = new RecentVehicleListAdapter(context, activeItem.vehicles, activeItem.activeVehicle);
            recyclerView.setAdapter(adapter);
        }

        Button yesButton = findViewById(R.id.buttonYes);
        if (yesButton != null) {
            yesButton.setOnClickListener(this);
        }
    }
}
