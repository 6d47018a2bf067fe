package util;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Fingerprint scanning: whether the device can do it, the key and cipher the scan unlocks, and
 * one scan at a time through {@link #startAuth}.
 */
public class FingerprintUtils {

    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_NAME = "fingerprintLoginKey";

    /**
     * Static, so this state is shared by all instances. cipherInit uses the keyStore that
     * generateKey set, so generateKey must run first.
     */
    private static KeyStore keyStore;
    private static Cipher cipher;

    private final Context mContext;
    private CancellationSignal mCancellationSignal;

    public FingerprintUtils(Context context) {
        mContext = context;
        mCancellationSignal = new CancellationSignal();
    }

    /**
     * @return true when the device has a sensor, the permission is granted, the lock screen is
     * secured and at least one fingerprint is enrolled
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean checkFingerprintAvailability(Context context, KeyguardManager keyguardManager,
                                                       FingerprintManager fingerprintManager) {
        // Null managers or a missing permission give false before any manager is called.
        if (fingerprintManager == null || keyguardManager == null
                || ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return fingerprintManager.isHardwareDetected()
                && keyguardManager.isKeyguardSecure()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * @return true when the device has a fingerprint sensor
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean checkFingerprintHardware(Context context) {
        final FingerprintManager fingerprintManager =
                (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }

    /**
     * Makes a new AES key in the key store that only a fingerprint scan unlocks.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void generateKey() {
        try {
            keyStore = KeyStore.getInstance(KEY_STORE);
            // An AndroidKeyStore instance has to be loaded before it can be used. The null means
            // no stream and no password.
            keyStore.load(null);
            final KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
            // setUserAuthenticationRequired makes the key usable only through an authenticated
            // scan, such as the CryptoObject passed to startAuth.
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (Exception e) {
            // Failures are only logged. cipherInit then finds no usable key and reports false.
            Log.e(e);
        }
    }

    /**
     * Sets up the cipher with the key from {@link #generateKey()}.
     *
     * @return false when there is no key or it can no longer be used (e.g. a new fingerprint was
     * enrolled)
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean cipherInit() {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            // If generateKey never set keyStore, this throws and the catch returns false.
            keyStore.load(null);
            final SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            // No IV is passed, so the cipher chooses its own when it starts in encrypt mode.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            Log.e(e);
            return false;
        }
    }

    public static Cipher getCipher() {
        return cipher;
    }

    public CancellationSignal getCancellationSignal() {
        return mCancellationSignal;
    }

    /**
     * Starts one scan; the result goes to the callback. Cancel it with getCancellationSignal().
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject,
                          FingerprintManager.AuthenticationCallback callback) {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            // Without the permission, nothing starts and the callback is never called.
            return;
        }
        // A cancelled signal cannot be reused, because it would cancel the new scan at once. A
        // fresh one replaces it.
        if (mCancellationSignal.isCanceled()) {
            mCancellationSignal = new CancellationSignal();
        }
        manager.authenticate(cryptoObject, mCancellationSignal, 0, callback, null);
    }
}
