/*
 * Runs a splash screen that starts fingerprint listening as soon as it is created and then reacts
 * to the result. On success it hides the message and swaps the logo through four chained out/in
 * animations. When the last one ends, it reports success to the statically held listener and
 * closes. On failure or error it shows a warning image with a wobble. After any authentication
 * result the confirm button appears, which offers logout through a dialog. The activity finishes
 * whenever it is paused and ignores the back key.
 */
package com.obratra.android.activity;

import callback.FingerprintListener;

import app.core.ActivityHelper;
import app.core.FingerprintAuthenticator;
import app.core.FingerprintGate;
import app.core.ViewAnimations;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obratra.android.R;

public class SplashActivity extends ObraTraActivity implements FingerprintListener, View.OnClickListener
{
	/**
	 * Static, so the listener stored by newInstance is shared by every instance and is what
	 * finishIfReady reports to; it may stay null.
	 */
	private static FingerprintListener	callback		= null;
	private Button			confirmButton	= null;

	private TextView	messageView	= null;
	private ImageView	logoImage	= null;

	/**
	 * Becomes true only when the fourth animation ends or markAnimationFinished is called;
	 * finishIfReady does nothing until then.
	 */
	private boolean	animationFinished	= false;

	/**
	 * The listener goes into the static field rather than onto the returned object, so the most
	 * recent call wins for all instances.
	 */
	public static SplashActivity newInstance(FingerprintListener optionCallback)
	{
		SplashActivity splashActivity = new SplashActivity();

		callback = optionCallback;

		return splashActivity;
	}

	@Override
	public void showError(final String message)
	{
		// The views are null until onCreate assigns them, so each one is checked before use.
		if (messageView != null)
		{
			messageView.setVisibility(View.VISIBLE);
			messageView.setText(message);
		}

		if (logoImage != null)
		{
			logoImage.setImageResource(R.drawable.no_motorbike);

			ViewAnimations.wobble(logoImage, null);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Finishing on every pause means this activity is never resumed; seeing it again needs a
		// new instance.
		finish();
	}

	@Override
	public void onAuthenticationResult(boolean succeeded)
	{
		// On success the logo goes out, in, out and in again, each step started from the previous
		// animation's end callback; only the fourth end marks the splash as done.
		if (succeeded)
		{
			if (messageView != null)
			{
				messageView.setVisibility(View.GONE);
			}

			if (logoImage != null)
			{
				ViewAnimations.animateOut(this, logoImage, new Animation.AnimationListener()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						// The image is swapped while the logo is hidden, between the first out and
						// the first in, so the new image is what animates in.
						logoImage.setImageResource(R.drawable.maze_wobble2);

						ViewAnimations.animateIn(SplashActivity.this, logoImage, new Animation.AnimationListener()
						{
							@Override
							public void onAnimationEnd(Animation animation)
							{
								ViewAnimations.animateOut(SplashActivity.this, logoImage, new Animation.AnimationListener()
								{
									@Override
									public void onAnimationEnd(Animation animation)
									{
										ViewAnimations.animateIn(SplashActivity.this, logoImage, new Animation.AnimationListener()
										{
											@Override
											public void onAnimationEnd(Animation animation)
											{
												animationFinished = true;
												finishIfReady();
											}

											@Override
											public void onAnimationStart(Animation animation)
											{
											}

											@Override
											public void onAnimationRepeat(Animation animation)
											{
											}
										});
									}

									@Override
									public void onAnimationStart(Animation animation)
									{
									}

									@Override
									public void onAnimationRepeat(Animation animation)
									{
									}
								});
							}

							@Override
							public void onAnimationStart(Animation animation)
							{
							}

							@Override
							public void onAnimationRepeat(Animation animation)
							{
							}
						});
					}

					@Override
					public void onAnimationStart(Animation animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}
				});
			}
		}
		else
		{
			if (logoImage != null)
			{
				logoImage.setImageResource(R.drawable.no_motorbike);

				ViewAnimations.wobble(logoImage, null);
			}
		}

		// Made visible after both outcomes, so rejecting the fingerprint route stays possible even
		// after a success.
		if (confirmButton != null)
		{
			confirmButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_page);

		// Window insets are applied to the full-screen root before the other views are looked up.
		ActivityHelper.applyWindowInsets(findViewById(R.id.fullscreen_content));

		confirmButton = findViewById(R.id.splash_confirm);
		if (confirmButton != null)
		{
			confirmButton.setOnClickListener(this);
		}

		logoImage = findViewById(R.id.splash_logo);
		messageView = findViewById(R.id.splash_message);

		// The activity is passed for both constructor arguments; the view fields are assigned
		// first, before listening starts.
		FingerprintAuthenticator fingerprintAuthenticator = new FingerprintAuthenticator(this, this);
		fingerprintAuthenticator.startListening();
	}

	@Override
	public void onClick(View view)
	{
		final int id = view.getId();

		if (id == R.id.splash_confirm)
		{
			showConfirmDialog();
		}
	}

	/**
	 * Yes logs out through the shared lock callback and closes the splash; Cancel only dismisses
	 * the dialog.
	 */
	private void showConfirmDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.reject_fingerprint_confirm_title);
		builder.setMessage(R.string.reject_fingerprint_confirm_message);

		builder.setPositiveButton(R.string.reject_fingerprint_confirm_yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				FingerprintGate.lockCallback.logout();
				finish();
			}
		});

		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		builder.show();
	}

	/**
	 * Requires the animation flag; it then notifies the static listener with true, if one is set,
	 * and closes the activity.
	 */
	private void finishIfReady()
	{
		if (animationFinished)
		{
			if (callback != null)
			{
				callback.onAuthenticationResult(true);
			}

			finish();
		}
	}

	/**
	 * Sets the same flag the last animation sets, so a caller can end the splash without waiting
	 * for the animation chain.
	 */
	public void markAnimationFinished()
	{
		animationFinished = true;
		finishIfReady();
	}

	/**
	 * Leaving out the call to super keeps the default back handling from closing the activity.
	 */
	@Override
	public void onBackPressed()
	{
		//	Do not go back from this activity.
	}
}
