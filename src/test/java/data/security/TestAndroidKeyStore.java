/*
 * Registers in-memory JCA providers under the two Android key store provider names. Code asking
 * for the "AndroidKeyStore" key store, RSA and AES generators, or the RSA/ECB/PKCS1Padding and
 * AES/CBC/PKCS7Padding ciphers then works on the JVM. Generators read the alias from a
 * KeyGenParameterSpec, make keys with the JVM's own RSA and AES, and file them in the static
 * ENTRIES map, which Store reads. Because the maps are static, every KeyStore object sees the same
 * keys until install clears them. RSA keys with a consumption end also go into USE_ENDS, which the
 * ciphers check against the clock plus sPassed when set up for decryption.
 */
package data.security;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Test scaffolding, not app code: Robolectric has no AndroidKeyStore. This provider stands in for
 * it ("AndroidKeyStore": the key store, RSA key pairs, AES keys, kept in memory under the alias of
 * the KeyGenParameterSpec) and for the platform ciphers the app asks for
 * ("AndroidKeyStoreBCWorkaround" RSA/ECB/PKCS1Padding, AES/CBC/PKCS7Padding), all backed by the
 * JVM's own RSA and AES.
 */
public final class TestAndroidKeyStore extends Provider {

    /** alias -> {key, certificate chain or null} */
    private static final Map<String, Object[]> ENTRIES = new ConcurrentHashMap<>();
    /** private key -> end of its validity for decryption, as the real key store enforces it */
    private static final Map<Key, Date> USE_ENDS = new ConcurrentHashMap<>();
    /** how far the key store's clock is ahead of the JVM's */
    private static long sPassed;

    /** Registers the stand-in (again, so this class loader's entries are the ones used) and empties it. */
    public static void install() {
        // Security.addProvider does nothing and returns -1 when a provider of that name is already
        // installed, so the old registration must be removed first for the new instance to take
        // the name.
        for (String name : new String[]{"AndroidKeyStore", "AndroidKeyStoreBCWorkaround"}) {
            Security.removeProvider(name);
            Security.addProvider(new TestAndroidKeyStore(name));
        }
        // The static maps outlive a test, and Store.engineLoad does nothing, so only this clearing
        // gives each test an empty key store.
        ENTRIES.clear();
        USE_ENDS.clear();
        sPassed = 0;
    }

    /** Moves the key store's clock on, as a device is used later. */
    public static void passTime(long millis) {
        // Only a DECRYPT_MODE init with a key that has a use end reads this offset; e.g. after
        // passTime(1000), a key whose end is 500 ms from now is already refused.
        sPassed += millis;
    }

    private TestAndroidKeyStore(String name) {
        super(name, "1.0", "test stand-in for " + name);
        // The registered names are full transformation strings, so Cipher.getInstance must ask for
        // exactly these; each maps to a public class the provider creates through its no-argument
        // constructor.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("Cipher.RSA/ECB/PKCS1Padding", RsaCipher.class.getName());
        put("Cipher.AES/CBC/PKCS7Padding", AesCipher.class.getName());
    }

    /**
     * The alias reaches the generators only through this helper, so any parameter spec other than
     * KeyGenParameterSpec is refused.
     */
    private static String alias(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (!(params instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
        }
        return ((KeyGenParameterSpec) params).getKeystoreAlias();
    }

    /**
     * Keeps no state of its own: every method works on ENTRIES, so all KeyStore objects share
     * contents; only key entries exist, and raw key bytes or certificate-only entries are refused.
     */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            final Object[] entry = ENTRIES.get(alias);
            return entry == null ? null : (Key) entry[0];
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            final Object[] entry = ENTRIES.get(alias);
            return entry == null ? null : (Certificate[]) entry[1];
        }
        @Override public Certificate engineGetCertificate(String alias) {
            final Certificate[] chain = engineGetCertificateChain(alias);
            // The chain of an RSA entry holds one KeyCertificate; AES entries have no chain, so
            // this gives null for them.
            return chain == null ? null : chain[0];
        }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            final Object[] entry = ENTRIES.get(alias);
            if (entry == null) {
                return null;
            }
            // Picks the entry type by key class: RSA private keys come back with their
            // one-certificate chain, AES keys as secret-key entries.
            return entry[0] instanceof PrivateKey
                    ? new KeyStore.PrivateKeyEntry((PrivateKey) entry[0], (Certificate[]) entry[1])
                    : new KeyStore.SecretKeyEntry((SecretKey) entry[0]);
        }
        /**
         * No creation time is kept, so this reports the moment of the call.
         */
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Replaces any entry already under the alias; the password is ignored.
            ENTRIES.put(alias, new Object[]{key, chain});
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
        @Override public Enumeration<String> engineAliases() {
            // The key set is copied first, so the enumeration does not follow later changes to the
            // map.
            return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
        }
        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        /**
         * Every entry is a key entry, so the alias being present decides this alone.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return ENTRIES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Store and load do nothing; entries live only in the static map until install runs again.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class RsaGenerator extends KeyPairGeneratorSpi {
        private String mAlias;
        private Date mUseEnd;
        /**
         * 2048 is used when neither initialize call sets a size.
         */
        private int mSize = 2048;

        /**
         * Sets only the size; generateKeyPair files the pair under mAlias, which only the spec
         * form of initialize sets.
         */
        @Override public void initialize(int keysize, SecureRandom random) { mSize = keysize; }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            mAlias = alias(params);
            // The consumption end limits decryption only; null means no limit, and such a key is
            // never put in USE_ENDS.
            mUseEnd = ((KeyGenParameterSpec) params).getKeyValidityForConsumptionEnd();
            // A spec that sets no positive key size leaves the current size.
            if (((KeyGenParameterSpec) params).getKeySize() > 0) {
                mSize = ((KeyGenParameterSpec) params).getKeySize();
            }
        }

        @Override public KeyPair generateKeyPair() {
            try {
                // SunRsaSign makes the real pair, so its keys work with the SunJCE cipher behind
                // RsaCipher.
                final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                generator.initialize(mSize);
                final KeyPair pair = generator.generateKeyPair();
                // The store keeps the private key plus a certificate wrapping the public key,
                // which is how the public half is read back by alias.
                ENTRIES.put(mAlias, new Object[]{pair.getPrivate(), new Certificate[]{new KeyCertificate(pair.getPublic())}});
                if (mUseEnd != null) {
                    // Keyed by the same private-key object that Store.engineGetKey hands back, so
                    // a cipher set up with the fetched key finds its use end.
                    USE_ENDS.put(pair.getPrivate(), mUseEnd);
                }
                return pair;
            } catch (GeneralSecurityException e) {
                // generateKeyPair cannot throw checked exceptions, so failures are rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String mAlias;

        /**
         * Size and randomness requests are ignored; every AES key below is 256 bits.
         */
        @Override protected void engineInit(SecureRandom random) { }
        @Override protected void engineInit(int keysize, SecureRandom random) { }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            mAlias = alias(params);
        }

        @Override protected SecretKey engineGenerateKey() {
            try {
                final KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
                generator.init(256);
                final SecretKey key = generator.generateKey();
                // AES entries get no chain and no use end, so they never expire here.
                ENTRIES.put(mAlias, new Object[]{key, null});
                return key;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A certificate that only carries the public key, as the app only reads that. */
    private static final class KeyCertificate extends Certificate {
        private final PublicKey mKey;

        KeyCertificate(PublicKey key) {
            super("X.509");
            mKey = key;
        }
        /**
         * Gives the public key's own encoding, not a certificate's, so only the key can be read
         * from it.
         */
        @Override public byte[] getEncoded() { return mKey.getEncoded(); }
        @Override public void verify(PublicKey key) { }
        @Override public void verify(PublicKey key, String sigProvider) { }
        @Override public String toString() { return "KeyCertificate " + mKey.getAlgorithm(); }
        @Override public PublicKey getPublicKey() { return mKey; }
    }

    /** A cipher of the JVM's own provider under the name the app asks for. */
    private abstract static class JvmCipher extends CipherSpi {
        /**
         * The JVM cipher every engine call is forwarded to.
         */
        private final Cipher mCipher;

        JvmCipher(String transformation) {
            try {
                // SunJCE provides both the RSA and AES transformations the subclasses name.
                mCipher = Cipher.getInstance(transformation, "SunJCE");
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        /**
         * Mode and padding are fixed by the transformation given to the constructor, so requests
         * to change them are ignored.
         */
        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) { }
        @Override protected int engineGetBlockSize() { return mCipher.getBlockSize(); }
        @Override protected int engineGetOutputSize(int inputLen) { return mCipher.getOutputSize(inputLen); }
        @Override protected byte[] engineGetIV() { return mCipher.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return mCipher.getParameters(); }
        @Override protected void engineInit(int opmode, Key key, SecureRandom random) throws java.security.InvalidKeyException {
            // USE_ENDS only holds RSA private keys made with a consumption end; public keys and
            // AES keys find nothing and skip the check.
            final Date useEnd = USE_ENDS.get(key);
            // Example: a key whose end is 365 days from now, after passTime of 400 days, is 35
            // days past its end and refused for decryption, while encrypting with its public key
            // still works.
            if (opmode == Cipher.DECRYPT_MODE && useEnd != null && System.currentTimeMillis() + sPassed > useEnd.getTime()) {
                throw new java.security.InvalidKeyException("Key expired");
            }
            mCipher.init(opmode, key, random);
        }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws java.security.InvalidKeyException, InvalidAlgorithmParameterException {
            mCipher.init(opmode, key, params, random);
        }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws java.security.InvalidKeyException, InvalidAlgorithmParameterException {
            mCipher.init(opmode, key, params, random);
        }
        @Override protected byte[] engineUpdate(byte[] input, int offset, int len) {
            // Cipher passes null input, for instance from doFinal() with no arguments, and the
            // wrapped Cipher rejects a null buffer, so an empty array takes its place with offset
            // and length 0.
            return mCipher.update(input == null ? new byte[0] : input, offset, len);
        }
        @Override protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws javax.crypto.ShortBufferException {
            return mCipher.update(input == null ? new byte[0] : input, offset, len, output, outputOffset);
        }
        @Override protected byte[] engineDoFinal(byte[] input, int offset, int len)
                throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return mCipher.doFinal(input == null ? new byte[0] : input, offset, len);
        }
        @Override protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
            return mCipher.doFinal(input == null ? new byte[0] : input, offset, len, output, outputOffset);
        }
    }

    public static final class RsaCipher extends JvmCipher {
        public RsaCipher() { super("RSA/ECB/PKCS1Padding"); }
    }

    public static final class AesCipher extends JvmCipher {
        /**
         * SunJCE offers no PKCS7Padding, but for AES's 16-byte block its PKCS5Padding pads the
         * same way, so the name the app asks for maps to this.
         */
        public AesCipher() { super("AES/CBC/PKCS5Padding"); }
    }
}
