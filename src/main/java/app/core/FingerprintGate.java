/*
 * Holds app-wide lock logic in static state. onStop records when the app left the foreground, and
 * checkLock locks the app when it returns after more than five seconds. launchLock proceeds only
 * when a NavigationController is registered in lockCallback and the device has fingerprint
 * hardware with an enrolled print. A failed authentication then calls lockCallback.logout().
 * checkPending limits checkLock to one check per stop: the first call after onStop sets it, and
 * later calls do nothing until the next onStop clears it.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;

import callback.NavigationController;
import callback.FingerprintListener;

import com.obratra.android.activity.SplashActivity;

import java.util.Date;

public abstract class FingerprintGate {
    private static Date lastResume;
    public static NavigationController lockCallback;

    private static SplashActivity lockScreen;
    private static boolean checkPending;

    public static void launchLock(Activity activity) {
        if (lockCallback == null) {
            return;
        }

        if (!isFingerprintAvailable(activity)) {
            return;
        }

        // A lock screen from an earlier launch gets markAnimationFinished before the new one
        // replaces it.
        if (lockScreen != null) {
            lockScreen.markAnimationFinished();
        }

        lockScreen = SplashActivity.newInstance(new FingerprintListener() {
            @Override
            public void onAuthenticationResult(boolean succeeded) {
                // Only failure is acted on; success and the error messages are ignored here.
                if (!succeeded) {
                    if (lockCallback != null) {
                        lockCallback.logout();
                    }
                }
            }

            @Override
            public void showError(String errorMessage) {

            }
        });

        activity.startActivity(new Intent(activity, SplashActivity.class));
    }

    /**
     * Checks whether fingerprint hardware is present and at least one fingerprint is enrolled.
     * @return true if fingerprint authentication can be used, false otherwise.
     */
    public static boolean isFingerprintAvailable(Context ctx) {
        FingerprintManager fm = (FingerprintManager) ctx.getSystemService(Activity.FINGERPRINT_SERVICE);

        if (fm == null || !fm.isHardwareDetected()) {
            return false;
        }

        if (!fm.hasEnrolledFingerprints()) {
            return false;
        }
        return true;
    }

    public static void onStop() {
        checkPending = false;
        lastResume = new Date();
    }

    public static void checkLock(Activity a) {
        if (!checkPending) {
            checkPending = true;
            // lock app if over 5 seconds since last use
            if (lastResume != null) {
                // The app locks when the stop time is more than 5000 ms in the past. Stopped at t
                // = 0, a check at t = 6000 locks and one at t = 4000 does not. Before the first
                // onStop, lastResume is null and nothing locks.
                if (lastResume.getTime() < (new Date().getTime() - 5000)) {
                    FingerprintGate.launchLock(a);
                }
            }
        }
    }
}
