/*
 * Shows a list of vehicle choices and reports the one the user confirms to a VrmChoiceListener.
 * The constructor stores the listener and the array. onCreate builds the list adapter over that
 * array and wires the Yes and Cancel buttons. onClick then returns a choice, prompts for one, or
 * closes the dialog.
 */
package app.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.RecentVehicleListAdapter;

import callback.VrmChoiceListener;

import com.obratra.android.R;

public class VehicleSelectDialog extends BaseDialog implements View.OnClickListener {

    private VrmChoiceListener listener;
    private RecyclerView recyclerView = null;
    private RecentVehicleListAdapter adapter = null;
    /**
     * Also serves as the fallback when nothing is selected and the array has exactly one entry.
     */
    private String[] choices;

    public VehicleSelectDialog(Activity activity, VrmChoiceListener listener, String[] choicesArray) {
        super(activity);
        this.listener = listener;
        this.choices = choicesArray;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.cancelButton:
                dismiss();
                break;

            case R.id.buttonYes:
                // With no listener, the Yes button does nothing and the dialog stays open.
                if (listener != null) {

                    String choice = adapter.getSelectedVehicle();
                    // Fallback order: an explicit selection wins. With none, a single-entry array
                    // reports its only entry, so {"X"} reports "X". Otherwise a toast asks for a
                    // selection and the dialog stays up.
                    if (choice != null) {
                        listener.onVrmChosen(adapter.getSelectedVehicle());
                        dismiss();

                    } else if (choices.length == 1) {
                        listener.onVrmChosen(choices[0]);
                        dismiss();

                    } else {
                        Toast.makeText(getContext(), R.string.please_select_vehicle, Toast.LENGTH_SHORT).show();
                    }

                }


        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_vehicle_dialog);

        recyclerView = findViewById(R.id.vehicleRecyclerView);
        if (recyclerView != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            // The adapter is created only if the recycler view is found.
            adapter = new RecentVehicleListAdapter(getContext(), choices);
            recyclerView.setAdapter(adapter);
        }

        Button yesButton = findViewById(R.id.buttonYes);
        if (yesButton != null) {
            yesButton.setOnClickListener(this);
        }

        Button cancelButton = findViewById(R.id.cancelButton);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(this);
        }

    }

}
