/*
 * Stores short text values encrypted under RSA key pairs kept in the Android key store, with one
 * key pair and one private app file per alias. A caller's key is first mapped by substring to one
 * of seven fixed aliases. putString encrypts with that alias's public key and writes the file
 * through IOSecureDataset, and getString decrypts the same file with the private key.
 * SecureDatasetConfig supplies the key pairs and the cipher, using the key store loaded here.
 * Failures are logged, so a failed store does nothing and a failed read returns the default value.
 */
package data.security;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringDef;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import util.Log;
import util.Utils;

/**
 * Secured data asset with a simple reading and writing API
 */
public class SecureDataset {

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({PIN_UDI_ALIAS, PIN_HASH_ALIAS, FINGERPRINT_PIN_ALIAS, PATTERN_UDI_ALIAS, FINGERPRINT_HASH_ALIAS, PATTERN_HASH_ALIAS})
    public @interface KeystoreAlias{};

    public static final String PIN_UDI_ALIAS = "com.paddypower.vegas.app.pinUdi";
    public static final String PIN_HASH_ALIAS = "com.paddypower.vegas.app.pinHash";

    public static final String FINGERPRINT_UDI_ALIAS = "com.paddypower.vegas.app.fingerprintUdi";
    public static final String FINGERPRINT_HASH_ALIAS = "com.paddypower.vegas.app.fingerprintHash";
    public static final String FINGERPRINT_PIN_ALIAS = "com.paddypower.vegas.app.fingerprintPin";

    public static final String PATTERN_UDI_ALIAS = "com.paddypower.vegas.app.patternUdi";
    public static final String PATTERN_HASH_ALIAS = "com.paddypower.vegas.app.patternHash";

    private static final String KEYSTORE_TYPE = "AndroidKeyStore";
    private static final String SECURED_DATA_FILE = "secured.dat";

    private Context mContext;
    private IOSecureDataset mIOSecureDataset;
    private KeyStore keyStore;
    private SecureDatasetConfig mConfig;

    /**
     * The key store must be loaded before the config is built, because the config keeps this same
     * instance; key pairs are then made for each alias that lacks one.
     */
    public SecureDataset(Context context) {
        mContext = context;
        mIOSecureDataset = new IOSecureDataset();
        initKeyStore();
        mConfig = new SecureDatasetConfig(context, keyStore);
        mConfig.createNewKeys(PIN_UDI_ALIAS);
        mConfig.createNewKeys(PIN_HASH_ALIAS);
        mConfig.createNewKeys(FINGERPRINT_UDI_ALIAS);
        mConfig.createNewKeys(FINGERPRINT_HASH_ALIAS);
        mConfig.createNewKeys(FINGERPRINT_PIN_ALIAS);
        mConfig.createNewKeys(PATTERN_UDI_ALIAS);
        mConfig.createNewKeys(PATTERN_HASH_ALIAS);
    }

    /**
     * Loads the Android {@link KeyStore}.
     */
    private void initKeyStore(){
        try {
            keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            keyStore.load(null);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replace or add the internal data for the specific key
     * @param key Identifier which defines the stored value
     * @param input Value to be stored
     */
    public void putString(@Nullable String key, @Nullable String input) {
        try {
            // Any key containing a known tag maps to that tag's alias, e.g. "user_pinHash" becomes
            // PIN_HASH_ALIAS; a null key throws here, so nothing is stored.
            final String alias = udiToAlias(key);

            // Null or empty input returns early, leaving any value already stored for this alias
            // in place.
            if (input == null || input.isEmpty()) {
                return;
            }

            // Keys removed by clear() are made again, so a later store still writes.
            mConfig.createNewKeys(alias);
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();

            // Encrypt the text
            Cipher inputCipher = mConfig.getCipher();
            // Encrypting needs only the public key; getString decrypts with the private key of the
            // same alias.
            inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // The file is named after the alias and opened in overwrite mode, so each alias holds
            // only its latest value.
            FileOutputStream fos = mContext.openFileOutput(alias, Context.MODE_PRIVATE);
            CipherOutputStream cipherOutputStream = new CipherOutputStream(fos, inputCipher);
            // writeTo closes the cipher stream, which finishes the encryption and closes the file.
            mIOSecureDataset.writeTo(cipherOutputStream, input);

        } catch (Exception e){
            Log.e(e);
        }
    }

    /**
     * Get the internal data for the specific key. If no values for the specific
     * key are found, default value is returned
     * @param key Identifier which defines the stored value
     * @param defaultValue Default value to be returned if no values are found
     * @return Stored/Default value
     */
    public String getString(@Nullable String key, @Nullable String defaultValue) {
        try {
            final String alias = udiToAlias(key);

            // After clear(), this entry is null, so the read throws, is logged, and returns
            // defaultValue even though the old file still exists.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            Cipher output = mConfig.getCipher();
            output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

            // A missing file means nothing was stored for this alias, so the default is returned.
            File datasetFile = new File(mContext.getFilesDir(), alias);
            if(datasetFile.exists()){
                FileInputStream fis = mContext.openFileInput(alias);
                // try-with-resources closes the cipher and file streams on every path, including a
                // read failure rethrown by readFrom.
                try (CipherInputStream cipherInputStream = new CipherInputStream(fis, output)) {
                    return mIOSecureDataset.readFrom(cipherInputStream);
                }
            }

        } catch (Exception e) {
            Log.e(android.util.Log.getStackTraceString(e));
        }

        return defaultValue;
    }

    /**
     * True only when a value decrypts to a non-empty string; a missing file, a cleared key or any
     * read failure gives false.
     */
    public boolean contains(@NonNull @KeystoreAlias  String key){
        Utils.checkNotNull(key);
        final String value = getString(key, null);

        return value != null && !value.isEmpty();
    }

    /**
     * Translate generic hashIds/udi into static {@link KeystoreAlias}
     */
    @KeystoreAlias
    private String udiToAlias(@Nullable String udi){
        // Tags are tested in this order and the first substring match wins; a key matching none,
        // such as "token", falls back to PIN_UDI_ALIAS and shares that alias's file.
        if (udi.contains("pinUdi")){
            return PIN_UDI_ALIAS;
        }else if (udi.contains("pinHash")){
            return PIN_HASH_ALIAS;
        }else if (udi.contains("fingerprintUdi")){
            return FINGERPRINT_UDI_ALIAS;
        }else if (udi.contains("fingerprintHash")){
            return FINGERPRINT_HASH_ALIAS;
        }else if (udi.contains("fingerprintPin")){
            return FINGERPRINT_PIN_ALIAS;
        }else if (udi.contains("patternUdi")){
            return PATTERN_UDI_ALIAS;
        }else if (udi.contains("patternHash")){
            return PATTERN_HASH_ALIAS;
        }

        return PIN_UDI_ALIAS;
    }

    /**
     * Clear all the stored values in the service
     */
    public void clear(){
        try {
            // Every alias in the app's key store is deleted, not only these seven; the data files
            // stay on disk but can no longer be decrypted, and the next putString makes a fresh
            // key pair.
            final Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()){
                final String alias = aliases.nextElement();
                keyStore.deleteEntry(alias);
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }
}
