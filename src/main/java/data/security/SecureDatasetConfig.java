/*
 * Makes RSA key pairs in the Android key store on demand and hands out the matching RSA/ECB/PKCS1
 * cipher for SecureDataset. createNewKeys checks the shared key store for the alias. If the alias
 * is absent, it builds a generator spec for the running API level and generates the pair, which
 * the key store keeps under that alias.
 */
package data.security;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

/**
 * Class implements methods to configure the persistent data set
 */
class SecureDatasetConfig {

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";
    private static final String KEY_ALGORITHM_RSA = "RSA";

    private Context mContext;
    private KeyStore mKeyStore;

    public SecureDatasetConfig(Context context, KeyStore keyStore) {
        mContext = context;
        mKeyStore = keyStore;
    }

    void createNewKeys(String alias) {
        try {
            // Existing pairs are kept, so repeated calls leave stored values readable.
            if (mKeyStore.containsAlias(alias)){
                return;
            }

            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KEY_ALGORITHM_RSA, ANDROID_KEY_STORE);

            AlgorithmParameterSpec spec = getParameterSpec(alias);
            kpg.initialize(spec);
            // The returned pair is discarded because the key store already holds it under the
            // alias.
            kpg.generateKeyPair();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AlgorithmParameterSpec getParameterSpec(String alias) {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The key's certificate is dated for one year from creation; the dates do not limit the use
        // of the key itself, so stored values stay readable after that.
        end.add(Calendar.YEAR, 1);

        X500Principal x500Principal = new X500Principal("CN=*.vendor.example, O=Example-Vendor");

        // Up to API 23 the older KeyPairGeneratorSpec is used; later levels use
        // KeyGenParameterSpec, whose encrypt and decrypt purposes, PKCS1 padding and ECB mode
        // match RSA_MODE.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            KeyPairGeneratorSpec.Builder specBuilder = new KeyPairGeneratorSpec.Builder(mContext).setAlias(alias).setSubject(x500Principal).setSerialNumber(BigInteger.ONE).setStartDate(start.getTime()).setEndDate(end.getTime());
            return specBuilder.build();
        } else {
            // With user authentication not required, the keys work without the user first
            // authenticating.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).setCertificateSubject(x500Principal).setCertificateSerialNumber(BigInteger.ONE).setCertificateNotBefore(start.getTime()).setCertificateNotAfter(end.getTime())
                    .setDigests(KeyProperties.DIGEST_SHA256).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).setBlockModes(KeyProperties.BLOCK_MODE_ECB).setUserAuthenticationRequired(false)
                    .setRandomizedEncryptionRequired(false)
                    .setDigests(KeyProperties.DIGEST_SHA256)
            ;

            return builder.build();
        }
    }

    /**
     * A new cipher is returned on each call, so each read or write initialises its own. The
     * provider is picked by API level, and any failure is rethrown unchecked so the caller's catch
     * block handles it.
     */
    Cipher getCipher() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");
            } else {
                return Cipher.getInstance(RSA_MODE, "AndroidKeyStoreBCWorkaround");
            }
        } catch (Exception exception) {
            throw new RuntimeException("getCipher: Failed to get an instance of Cipher", exception);
        }
    }

}
