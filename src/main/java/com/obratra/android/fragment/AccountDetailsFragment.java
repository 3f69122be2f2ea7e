/*
 * Hosts the account area and picks its content on every start: the settings list when SessionState
 * reports a full account, otherwise an account-required screen. setContent is the single
 * dispatcher. It places some screens as child fragments in the frame, starts activities for
 * others, and hands the rest to callbacks set by the owner. Results from the payment and password
 * activities bring the view back to the settings list. The settings child gets this fragment as
 * its listener, so its buttons route back through setContent.
 */
package com.obratra.android.fragment;

import callback.ChangeListener;
import callback.NavigationController;
import callback.PaymentMethodListener;
import callback.SimpleCallback;

import app.core.ActivityHelper;
import app.core.SessionState;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import androidx.activity.result.contract.ActivityResultContracts;

import com.obratra.android.R;
import com.obratra.android.activity.ChangePasswordActivity;
import com.obratra.android.activity.ObraTraActivity;
import com.obratra.android.activity.PaymentActivity;
import com.obratra.android.activity.VehiclesActivity;
import com.obratra.android.objects.PaymentMethod;

public class AccountDetailsFragment extends Fragment implements PaymentMethodListener
{
	/**
	 * Null until onCreateView runs; setContent does nothing while it is null.
	 */
	private FrameLayout					accountDetailsFrame	= null;

	/**
	 * Request code that onActivityResult matches to recognise the payment activity's result.
	 */
	private static final int			requestPaymentActivity	= 987;

	/**
	 * Set by the owning code; while null, the CloseAccount and PersonalDetails screens do nothing.
	 */
	public SimpleCallback closeAccountCallback = null;
	public ChangeListener updateDetailsCallback = null;
	public NavigationController loginCallback = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_account_details, null);

		accountDetailsFrame = (FrameLayout)rootView.findViewById(R.id.active_account_frame);

		return rootView;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// onStart runs each time the fragment becomes visible again, so a fresh child fragment
		// replaces the old one every time.
		if (SessionState.hasFullAccount(getContext()))
		{
			setContent(AccountScreen.SettingsList);
		}
		else
		{
			setContent(AccountScreen.AccountRequired);
		}
	}

	/**
	 * Registered in a field initializer, during construction, which satisfies the Activity Result
	 * API's need to register before the fragment starts. Any result, OK or cancelled, goes back to
	 * the settings list and reapplies the window setup.
	 */
	private final ActivityResultLauncher passwordUpdateLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				setContent(AccountScreen.SettingsList);
				ActivityHelper.setupWindow(getActivity());
			});

	@Override
	public void setContent(AccountScreen screen)
	{
		if (accountDetailsFrame != null)
		{
			Fragment fragment = null;

			// PersonalDetails, PaymentManagement, VehicleManagement, ChangePassword and
			// CloseAccount leave fragment null, so the current child stays in place.
			switch (screen)
			{
				case PersonalDetails:
				{
					if (updateDetailsCallback != null)
					{
						updateDetailsCallback.onChanged();
					}

					break;
				}

				case AccountRequired:
					fragment = new AccountRequiredFragment();
					break;

				case SettingsList:
					AccountDetailsSettings accountDetailsSettings = new AccountDetailsSettings();
					accountDetailsSettings.accountDetailsCallback = this;
					fragment = accountDetailsSettings;
					break;

				// Uses a request code rather than a registered launcher, so its result arrives in
				// onActivityResult below.
				case PaymentManagement:
					Intent paymentActivity = new Intent(getActivity(), PaymentActivity.class);
					startActivityForResult(paymentActivity, requestPaymentActivity);
					break;

				case VehicleManagement:
					Intent vehicleActivity = new Intent(getActivity(), VehiclesActivity.class);
					startActivity(vehicleActivity);
					break;

				case ChangePassword:
					Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
					passwordUpdateLauncher.launch(intent);
					break;

				case CloseAccount:
					if (closeAccountCallback != null)
					{
						closeAccountCallback.execute();
					}

					break;
			}

			// Only AccountRequired and SettingsList build a fragment; it is recorded as the
			// current fragment before it replaces the frame's content.
			if (fragment != null)
			{
				ObraTraActivity.setCurrentFragment(fragment);

				getChildFragmentManager()
						.beginTransaction()
						.replace(R.id.active_account_frame, fragment)
						.commit();
			}
		}
	}

	@Override
	public void onPaymentMethodCreated(PaymentMethod paymentMethod)
	{
		// Called back by the settings list's payment adapter path; it confirms with a toast,
		// rebuilds the settings list and reapplies the window setup.
		Toast.makeText(getContext(), R.string.message_payment_method_saved, Toast.LENGTH_SHORT).show();

		setContent(AccountScreen.SettingsList);

		ActivityHelper.setupWindow(getActivity());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case requestPaymentActivity:
			{
				// Only RESULT_OK rebuilds the list; a cancelled payment screen leaves the view as
				// it was.
				if (resultCode == Activity.RESULT_OK)
				{
					setContent(AccountScreen.SettingsList);
				}

				break;
			}

			default:
				// Any other request code is passed to the default handling.
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
