/*
 * Lets the user type a new password twice, checks it against server-supplied rules and sends the
 * update. On view creation it fetches server settings, and the criteria child fragment checks each
 * keystroke against them, driving two tick icons. Submission goes through onChangePasswordClicked,
 * from the button, the keyboard action or a retry. It needs settings loaded, matching entries and
 * met criteria, and then sends URL-encoded token and password fields. Success stores the new login
 * response and token and shows a message dialog whose Done returns through loginCallback to
 * returnToFragment. Failure shows a retry dialog.
 */
package com.obratra.android.fragment;

import app.data.ApiClient;

import callback.DoneListener;
import callback.NavigationController;
import callback.RetryListener;

import app.core.ActivityHelper;
import app.core.FingerprintGate;
import app.core.Prefs;
import app.core.SessionState;

import app.dialogs.MessageDialog;
import app.dialogs.RetryDialog;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obratra.android.R;
import com.obratra.android.io.Request.PasswordUpdateRequest;
import com.obratra.android.io.Response.LoginResponse;
import com.obratra.android.io.Response.ServerSettingsResponse;
import com.obratra.android.io.Response.StandardResponse;

import java.net.URLEncoder;

/**
 * A simple fragment that allows the user to change their password.
 */
public class ChangePasswordFragment extends Fragment implements DoneListener, RetryListener
{
	/**
	 * Set by newInstance; when null, Done after a successful change does nothing.
	 */
	public  NavigationController	loginCallback			= null;
	/**
	 * Null until a settings response arrives; while null, onChangePasswordClicked ignores every
	 * submit.
	 */
	private ServerSettingsResponse	serverSettingsResponse	= null;

	/**
	 * Found in the child fragment manager after inflation; if absent, none of the inputs or the
	 * button are wired.
	 */
	private PasswordCriteriaFragment	passwordChecker		= null;
	private EditText					passwordInput		= null;
	private EditText					passwordInputConfirm= null;
	/**
	 * The fragment handed to loginCallback after a successful change.
	 */
	private Fragment					returnToFragment	= null;
	private ImageView					passwordTick		= null;
	private ImageView					passwordConfirmTick	= null;

	private static final String  TAG = ChangePasswordFragment.class.getSimpleName();

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment ChangePasswordFragment.
	 */
	public static ChangePasswordFragment newInstance(NavigationController sessionCallback, Fragment fromFragment)
	{
		ChangePasswordFragment fragment = new ChangePasswordFragment();

		fragment.loginCallback = sessionCallback;
		fragment.returnToFragment = fromFragment;

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_change_password, null);

		if (getActivity() != null)
		{
			ActivityHelper.setupWindow(getActivity());
		}

		passwordTick = (ImageView)view.findViewById(R.id.password_change_tick);
		passwordConfirmTick = (ImageView)view.findViewById(R.id.password_change_tick2);

		// The criteria fragment is declared in this layout, so it is looked up through the child
		// manager rather than created here.
		final Fragment fragment = getChildFragmentManager().findFragmentById(R.id.password_criteria_frame);
		if (fragment != null && fragment instanceof PasswordCriteriaFragment)
		{
			passwordChecker = (PasswordCriteriaFragment)fragment;
		}

		// Started before the listeners are attached; until it answers, keystroke checks receive a
		// null settings object.
		getServerSettings();

		if (passwordChecker != null)
		{
			passwordInput = (EditText)view.findViewById(R.id.password_change_input_1);
			if (passwordInput != null)
			{
				passwordInput.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
					{
					}

					@Override
					public void onTextChanged(CharSequence charSequence, int start, int before, int count)
					{
						// Each keystroke rechecks the whole text with the current settings, which
						// may still be null.
						boolean passwordCriteriaMet = passwordChecker.checkInput(charSequence.toString(), serverSettingsResponse);

						if (passwordTick != null)
						{
							passwordTick.setVisibility(passwordCriteriaMet ? View.VISIBLE : View.GONE);
						}

						// The confirm tick depends on the first tick, so it is re-evaluated
						// whenever the first field changes as well.
						checkPasswordConfirmTick();
					}

					@Override
					public void afterTextChanged(Editable charSequence)
					{
					}
				});
			}

			passwordInputConfirm = (EditText)view.findViewById(R.id.password_change_input_2);
			if (passwordInputConfirm != null)
			{
				passwordInputConfirm.addTextChangedListener(new TextWatcher()
				{
					@Override
					public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
					{
					}

					@Override
					public void onTextChanged(CharSequence charSequence, int start, int before, int count)
					{
						checkPasswordConfirmTick();
					}

					@Override
					public void afterTextChanged(Editable charSequence)
					{
					}
				});

				// Either the custom action id or IME Done submits; returning true consumes the
				// action, and other actions get default handling.
				passwordInputConfirm.setOnEditorActionListener((textView, id, keyEvent) -> {
					if (id == R.id.password_change_action || id == EditorInfo.IME_ACTION_DONE)
					{
						onChangePasswordClicked();
						return true;
					}

					return false;
				});
			}

			Button changePasswordButton = (Button)view.findViewById(R.id.password_change_button);
			if (changePasswordButton != null)
			{
				changePasswordButton.setOnClickListener(clickedView -> onChangePasswordClicked());
			}
		}

		return view;
	}

	private void getServerSettings()
	{
		ApiClient getServerSettingsOperation = new ApiClient();

		ApiClient.ApiCallback getServerSettingsCallback = new ApiClient.ApiCallback()
		{
			@Override
			public void receivedResult(String result, ApiClient.ApiResult resultCode)
			{
				StandardResponse standardResponse = StandardResponse.fromJSONString(result);

				if (standardResponse != null)
				{
					switch (standardResponse.result)
					{
						// The server's description is shown; settings stay null, so submitting
						// remains blocked.
						case "FAILED":
						case "ERROR":
						{
							Toast.makeText(getContext(), standardResponse.resultDescription, Toast.LENGTH_SHORT).show();
						}
						break;

						case "AUTHENTICATION_FAILED":
						{
							NavigationController loginCallback = FingerprintGate.lockCallback;

							if (loginCallback != null)
							{
								loginCallback.logout();
							}

							break;
						}

						default:
						{
							// Any other result parses the whole body as settings and passes them
							// to the criteria fragment to display.
							serverSettingsResponse = ServerSettingsResponse.fromJSONString(result);

							passwordChecker.displayServerSettings(serverSettingsResponse);
							break;
						}
					}
				}
			}

			// Transport errors are ignored, leaving settings null and submitting blocked.
			@Override
			public void errorHappened(String result, ApiClient.ApiResult resultCode)
			{
			}
		};

		getServerSettingsOperation.getServerSettings(getContext(), ApiClient.findContentView(getActivity()), getServerSettingsCallback);
	}

	/**
	 * Checks run in order: matching entries first, with a toast on mismatch, then the criteria; a
	 * criteria failure returns without a message here.
	 */
	private void onChangePasswordClicked()
	{
		if (serverSettingsResponse != null && passwordChecker != null)
		{
			final String password = passwordInput.getText().toString();

			final String confirmedPassword = passwordInputConfirm.getText().toString();

			if (!password.equals(confirmedPassword))
			{
				Toast.makeText(getContext(), R.string.toast_passwords_do_not_match, Toast.LENGTH_SHORT).show();
				return;
			}

			final boolean passwordOkay = passwordChecker.checkInput(password, serverSettingsResponse);

			if (passwordOkay)
			{
				changePassword(password);
			}
		}
	}

	/**
	 * For example, both fields "abc12" with the first tick visible gives a visible confirm tick;
	 * equal text with the first tick gone hides it, as does any difference.
	 */
	private void checkPasswordConfirmTick()
	{
		if (passwordInput != null && passwordInputConfirm != null && passwordConfirmTick != null)
		{
			if (passwordInput.getText().toString().equals(passwordInputConfirm.getText().toString()))
			{
				if (passwordTick.getVisibility() == View.VISIBLE)
				{
					passwordConfirmTick.setVisibility(View.VISIBLE);
				}
				else
				{
					passwordConfirmTick.setVisibility(View.GONE);
				}
			}
			else
			{
				passwordConfirmTick.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Uses the token from the stored login response when there is one, otherwise the session
	 * token.
	 */
	private void changePassword(String password)
	{
		final PasswordUpdateRequest apiRequest = new PasswordUpdateRequest();

		try
		{
			LoginResponse loginResponse = SessionState.loginResponse;
			if (loginResponse != null)
			{
				apiRequest.loginToken = URLEncoder.encode(loginResponse.loginToken, "UTF-8");
			}
			else
			{
				apiRequest.loginToken = URLEncoder.encode(SessionState.sessionToken, "UTF-8");
			}
		}
		catch (Exception e)
		{
			//	Unexpected error!
			String errMessage = e.getClass().toString();
		}

		try
		{
			// URL-encoded as UTF-8, so "p@ss word" is sent as "p%40ss+word".
			apiRequest.newPassword = URLEncoder.encode(password, "UTF-8");
		}
		catch (Exception e)
		{
			// An encoding failure stops here with a toast, and no request is sent.
			Toast.makeText(getContext(), R.string.toast_password_invalid_encoding, Toast.LENGTH_SHORT).show();

			//	Unexpected error!
			String errMessage = e.getClass().toString();

			return;
		}

		ApiClient changePasswordOperation = new ApiClient();

		ApiClient.ApiCallback updatePasswordCallback = new ApiClient.ApiCallback()
		{
			@Override
			public void receivedResult(String result, ApiClient.ApiResult resultCode)
			{
				LoginResponse response = LoginResponse.fromJSONString(result);

				if (response != null)
				{
					// Result strings other than the three cases below are ignored.
					switch (response.result)
					{
						case "FAILED":
						case "ERROR":
						{
							String resultMessage = response.resultDescription != null ? response.resultDescription : getString(R.string.password_change_failed_message);

							showFailureDialog(resultMessage);
							break;
						}

						case "SUCCESS":
						{
							// The new response replaces the session's login data, and its token is
							// saved to preferences for later launches.
							SessionState.loginResponse = response;

							Prefs.putStringPreference(getContext(), "PREFERENCE_LOGIN_TOKEN", SessionState.loginResponse.loginToken);

							// This fragment is the dialog's listener, so its Done leads to
							// onDoneClicked.
							MessageDialog.create(getContext(),
									ChangePasswordFragment.this,
									getString(R.string.password_change_success_title),
									getString(R.string.password_change_success_message)).show();

							break;
						}

						case "AUTHENTICATION_FAILED":
						{
							NavigationController loginCallback = FingerprintGate.lockCallback;

							if (loginCallback != null)
							{
								loginCallback.logout();
							}

							break;
						}
					}
				}
			}

			@Override
			public void errorHappened(String result, ApiClient.ApiResult resultCode)
			{
				// Transport failures only toast; no retry dialog is shown.
				Toast.makeText(getContext(), R.string.toast_password_change_communication_error, Toast.LENGTH_SHORT).show();
			}
		};

		// The request body is the request object's string form.
		changePasswordOperation.updatePassword(getContext(), apiRequest.toString(), ApiClient.findContentView(getActivity()), updatePasswordCallback);
	}

	@Override
	public void onDoneClicked()
	{
		//	Return to the appropriate fragment.
		if (loginCallback == null)
		{
			return;
		}

		// Hands the stored fragment back to the controller, which decides where to return.
		loginCallback.returnAfterPasswordChange(returnToFragment);
	}

	private void showFailureDialog(String errorMessage)
	{
		// This fragment is the dialog's retry listener, so a retry reaches onRetry.
		RetryDialog.create(getActivity(), this, getString(R.string.password_change_failed_title), errorMessage).show();
	}

	@Override
	public void onRetry()
	{
		// Rereads both fields and runs every check again before resending.
		onChangePasswordClicked();
	}
}
