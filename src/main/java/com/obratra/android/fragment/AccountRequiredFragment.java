/*
 * Shows an account-required screen whose register button opens RegisterActivity. refresh sets the
 * description text and button visibility from SessionState.isLoggedIn. onCreateView does not call
 * it, so the layout's own values show until refresh is called.
 */
package com.obratra.android.fragment;

import app.core.SessionState;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obratra.android.R;
import com.obratra.android.activity.RegisterActivity;

public class AccountRequiredFragment extends Fragment
{
	/**
	 * Kept as fields so displayContent can update them after creation; both stay null until
	 * onCreateView.
	 */
	private TextView	description		= null;
	private Button		registerButton	= null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_account_required, null);

		description = (TextView)rootView.findViewById(R.id.account_required_description);

		registerButton = (Button)rootView.findViewById(R.id.register_button);
		if (registerButton != null)
		{
			registerButton.setOnClickListener(clickedView -> {
				//	Start the registration activity.
				Intent intent = new Intent(getActivity(), RegisterActivity.class);
				startActivity(intent);
			});
		}

		return rootView;
	}

	public void refresh()
	{
		displayContent();
	}

	/**
	 * Logged in picks the sign-in text and shows the button; logged out picks the register text
	 * and hides it. Null views, as when refresh runs before onCreateView, are skipped.
	 */
	private void displayContent()
	{
		if (description != null)
		{
			if (SessionState.isLoggedIn())
			{
				description.setText(R.string.description_account_required_sign_in);
			}
			else
			{
				description.setText(R.string.description_account_required_register);
			}
		}

		if (registerButton != null)
		{
			if (SessionState.isLoggedIn())
			{
				registerButton.setVisibility(View.VISIBLE);
			}
			else
			{
				registerButton.setVisibility(View.GONE);
			}
		}
	}
}
