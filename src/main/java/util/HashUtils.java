package util;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * Device identifier (UDI) and PIN hash for the quick login methods. A UDI is made once per set up
 * method and kept in the SecureDataset; the identity service only ever sees the UDI and the hash.
 */
public class HashUtils {

    /**
     * A new unique device identifier: the device's id mixed with a random part, hashed.
     */
    public static String generateUDI(Context context) {
        final String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // The random UUID makes every call different, even on the same device. The result is 64
        // hex digits.
        return DigestUtils.hex("SHA-256", androidId + ":" + UUID.randomUUID());
    }

    /**
     * The PIN (or pattern / fingerprint secret) hashed with the UDI as its salt, so the same PIN
     * gives a different hash on every device and method.
     */
    public static String generateAndHashPIN(String pin, String udi) {
        // The same UDI and PIN always give the same hash, so a later login can repeat it with the
        // kept UDI. The input form is "udi:pin".
        return DigestUtils.hex("SHA-256", udi + ":" + pin);
    }
}
