/*
 * Builds the account settings menu. Each button forwards a screen choice to
 * accountDetailsCallback, and a RecyclerView shows the default payment method fetched through
 * ApiClient. The recycler first gets an empty adapter, then a filled one if the response parses to
 * a result other than AUTHENTICATION_FAILED or ERROR. An AUTHENTICATION_FAILED answer logs out
 * through the shared lock callback.
 */
package com.obratra.android.fragment;

import app.adapters.DefaultPaymentAdapter;

import app.data.ApiClient;

import callback.NavigationController;
import callback.PaymentMethodListener;

import app.core.FingerprintGate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obratra.android.R;
import com.obratra.android.io.Response.StandardResponse;
import com.obratra.android.objects.PaymentMethod;

import java.util.Objects;

/**
 * Fragment to display account details settings.
 */
public class AccountDetailsSettings extends Fragment
{
	private static final String	TAG			= AccountDetailsSettings.class.getSimpleName();
	/**
	 * Set by AccountDetailsFragment when it creates this fragment; the click handlers call it
	 * without a null check, so it must be set before any button is pressed.
	 */
	public PaymentMethodListener accountDetailsCallback = null;

	static String getLogTag()
	{
		return TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_account_details_settings, null);
		View current;

		// Looked up as a Button but held as a View, since only the click listener is needed; a
		// missing view just leaves that entry inactive.
		current = (Button)rootView.findViewById(R.id.personal_details_button);
		if (current != null)
		{
			current.setOnClickListener(clickedView -> accountDetailsCallback.setContent(PaymentMethodListener.AccountScreen.PersonalDetails));
		}

		// The view under this id is used as a RecyclerView; if it is absent, no payment lookup is
		// sent.
		RecyclerView paymentRecycler = (RecyclerView)rootView.findViewById(R.id.payment_details_button);
		if (paymentRecycler != null)
		{
			displayDefaultPaymentMethod(paymentRecycler);
		}

		current = (Button)rootView.findViewById(R.id.vehicles_button);
		if (current != null)
		{
			current.setOnClickListener(clickedView -> accountDetailsCallback.setContent(PaymentMethodListener.AccountScreen.VehicleManagement));
		}

		current = (Button)rootView.findViewById(R.id.password_change_button);
		if (current != null)
		{
			current.setOnClickListener(clickedView -> accountDetailsCallback.setContent(PaymentMethodListener.AccountScreen.ChangePassword));
		}

		current = (Button)rootView.findViewById(R.id.close_account_button);
		if (current != null)
		{
			current.setOnClickListener(clickedView -> accountDetailsCallback.setContent(PaymentMethodListener.AccountScreen.CloseAccount));
		}

		return rootView;
	}

	private void displayDefaultPaymentMethod(RecyclerView paymentRecycler)
	{
		// A vertical linear layout with the default item animator; the adapter is replaced later,
		// so these settings carry over.
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
		paymentRecycler.setLayoutManager(layoutManager);
		paymentRecycler.setItemAnimator(new DefaultItemAnimator());

		// An empty adapter goes in first so the list has an adapter before the network answer
		// arrives.
		RecyclerView.Adapter adapter = new DefaultPaymentAdapter();
		paymentRecycler.setAdapter(adapter);

		ApiClient lookupOperation = new ApiClient();

		ApiClient.ApiCallback getDefaultPaymentMethodCallback = new ApiClient.ApiCallback()
		{
			@Override
			public void receivedResult(String result, ApiClient.ApiResult resultCode)
			{
				// If the body does not parse, the empty adapter stays and nothing else happens.
				StandardResponse standardResponse = StandardResponse.fromJSONString(result);

				if (standardResponse == null)
				{
					getLogTag();

					return;
				}

				// Matched against exact result strings; anything not listed falls to default.
				switch (standardResponse.result)
				{
					case "AUTHENTICATION_FAILED":
					{
						NavigationController loginCallback = FingerprintGate.lockCallback;

						if (loginCallback != null)
						{
							loginCallback.logout();
						}

						break;
					}

					case "ERROR":
					{
						getLogTag();

						break;
					}

					default:
					{
						// Any other result, success included, parses the whole body as a
						// PaymentMethod and swaps in a new adapter that receives the same
						// listener.
						PaymentMethod defaultPaymentMethod = PaymentMethod.fromJSONString(result);

						DefaultPaymentAdapter defaultPaymentAdapter = new DefaultPaymentAdapter(getActivity(), defaultPaymentMethod, accountDetailsCallback);
						paymentRecycler.setAdapter(defaultPaymentAdapter);

						break;
					}
				}
			}

			// Transport errors leave the empty adapter in place.
			@Override
			public void errorHappened(String result, ApiClient.ApiResult resultCode)
			{
				getLogTag();
				Objects.toString(resultCode);
			}
		};

		// The request starts during view creation; the callback runs later and uses the captured
		// paymentRecycler.
		lookupOperation.getDefaultPaymentMethod(getActivity(), ApiClient.findContentView(getActivity()), getDefaultPaymentMethodCallback);
	}
}
