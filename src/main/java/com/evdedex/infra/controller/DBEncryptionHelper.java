/*
 * Encrypts and decrypts stored texts with AES-GCM under one 128-bit key, which getKey makes on
 * first use and caches for the process. encrypt draws a fresh IV per call and prepends it, so
 * equal texts give different outputs. decrypt splits that IV back off the decoded bytes. Both
 * return the text untouched when it is null or the version is NONE, and decrypt does the same for
 * a null version.
 */
package com.evdedex.infra.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.evdedex.infra.Infra;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.utils.EncryptionVersion;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts texts kept in the database: AES-GCM with a random key made once per install and kept in
 * the app's private preferences. Output is Base64 of IV followed by the ciphertext.
 */
public class DBEncryptionHelper {

    private static final String TAG = DBEncryptionHelper.class.getSimpleName();
    private static final String PREFS = "lp_db_encryption";
    private static final String KEY = "key";
    /**
     * decrypt reads exactly this many leading bytes as the IV, so both directions must agree on
     * it.
     */
    private static final int IV_LENGTH = 12;

    /**
     * Cached key bytes, filled once by getKey under the class lock.
     */
    private static byte[] sKey;

    public static String encrypt(EncryptionVersion version, String text) {
        if (text == null || version == EncryptionVersion.NONE) {
            return text;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the tag length in bits, so output grows by 16 bytes. For "abc", 3 bytes seal
            // to 19; adding the 12-byte IV gives 31 bytes, which is 44 Base64 characters.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getKey(), "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Cipher failures become an unchecked exception, so callers get no encrypted text
            // back.
            throw new IllegalStateException("cannot encrypt", e);
        }
    }

    /**
     * A text that does not decrypt is returned as it is (and logged).
     */
    public static String decrypt(EncryptionVersion version, String text) {
        if (text == null || version == null || version == EncryptionVersion.NONE) {
            return text;
        }
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV comes from the first 12 bytes and the rest is ciphertext with its tag. A
            // wrong key or altered text fails the tag check and lands in the catch below.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getKey(), "AES"), new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LPMobileLog.e(TAG, "cannot decrypt a stored text");
            return text;
        }
    }

    /**
     * synchronized so two first callers cannot make two different keys.
     */
    private static synchronized byte[] getKey() {
        if (sKey == null) {
            SharedPreferences prefs = Infra.instance.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String stored = prefs.getString(KEY, null);
            // Without a stored key a new one is made. Texts sealed under an earlier, lost key then
            // fail to decrypt and come back unchanged.
            if (stored == null) {
                byte[] key = new byte[16];
                new SecureRandom().nextBytes(key);
                stored = Base64.encodeToString(key, Base64.NO_WRAP);
                // apply saves to disk in the background, but this preferences object returns the
                // new value at once.
                prefs.edit().putString(KEY, stored).apply();
            }
            sKey = Base64.decode(stored, Base64.NO_WRAP);
        }
        return sKey;
    }
}
