/*
 * Wraps the platform FingerprintManager. The constructor checks for a secure lock screen, the
 * fingerprint permission and at least one enrolled fingerprint, and it stops with a toast at the
 * first check that fails. When all three pass, it generates an AES key in the Android KeyStore
 * that needs user authentication, initialises an AES/CBC/PKCS7 cipher with that key and wraps the
 * cipher in a CryptoObject. startListening then starts a scan, and the callbacks forward results
 * to the FingerprintListener; a failed match reports false and starts another scan.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import callback.FingerprintListener;

import com.obratra.android.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback {
    private Activity activity;
    private FingerprintListener listener;

    /**
     * createKey sets keyStore and initCipher sets cipher. cryptoObject stays null when the
     * constructor stops early or the cipher cannot be initialised.
     */
    private KeyStore keyStore = null;
    private Cipher cipher = null;
    private FingerprintManager fingerprintManager = null;
    private FingerprintManager.CryptoObject cryptoObject = null;

    public FingerprintAuthenticator(Activity activity, FingerprintListener listener) {
        this.activity = activity;
        this.listener = listener;

        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);

        // stop if keyguard isn't secured (pin, pattern or password)
        if (!keyguardManager.isKeyguardSecure()) {
            Toast.makeText(activity, R.string.KeyGuardNotSecured, Toast.LENGTH_LONG).show();
            return;
        }

        // stop if app doesn't have permission to use fingerprints
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(activity, R.string.FingerprintPermissionNotGranted, Toast.LENGTH_LONG).show();
            return;
        }

        // stop if fingerprints not enrolled
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            Toast.makeText(activity, R.string.NoFingerprintsRegistered, Toast.LENGTH_LONG).show();
            return;
        }

        // createKey must run first, because initCipher loads the keyStore assigned there and reads
        // the key from it.
        createKey();

        // A false result means the keystore reported the key as permanently invalidated, so no
        // CryptoObject is created.
        if (initCipher()) {
            cryptoObject = new FingerprintManager.CryptoObject(cipher);
        }
    }

    public void startListening() {
        authenticate(fingerprintManager, cryptoObject);
    }

    /**
     * Returns false only on KeyPermanentlyInvalidatedException. Every other failure becomes a
     * RuntimeException. The transformation must match the block mode and padding the key was
     * generated with.
     */
    public boolean initCipher() {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES
                    + "/" + KeyProperties.BLOCK_MODE_CBC
                    + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            // The AndroidKeyStore must be loaded before getKey, and it takes no input stream,
            // hence null.
            keyStore.load(null);
            SecretKey key = (SecretKey)
                    keyStore.getKey("ObraTraFingerprintAuthentication", null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }

    }

    /**
     * Each call generates a new AES key under the same alias, allowed for both encryption and
     * decryption. The CBC mode and PKCS7 padding here must match the transformation in initCipher,
     * or cipher.init rejects the key.
     */
    protected void createKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set the alias of the entry in Android KeyStore where the key will appear
        // and the constrains (purposes) in the constructor of the Builder
        KeyGenerator keyGenerator = null;

        try {
            keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }

        try {
            keyStore.load(null);

            keyGenerator.init(new
                    // Require the user to authenticate with a fingerprint to authorize every use
                    // of the key
                    KeyGenParameterSpec.Builder("ObraTraFingerprintAuthentication",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();

        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException |
                CertificateException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A new CancellationSignal is created on each call and is not kept. With a null handler, the
     * platform delivers the callbacks on the main looper.
     */
    public void authenticate(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {

        CancellationSignal cancellationSignal = new CancellationSignal();

        // Authentication requires the fingerprint permission
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT)) {
            // Without the permission, the method returns quietly and the listener is not told.
            return;
        }

        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        if (listener != null) {
            listener.showError((String) errString);
        }
    }

    @Override
    public void onAuthenticationFailed() {
        if (listener != null) {
            listener.onAuthenticationResult(false);
        }
        startListening();
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        if (listener != null) {
            listener.showError((String) helpString);
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult authenticationResult) {
        if (listener != null) {
            listener.onAuthenticationResult(true);
        }
    }
}
