package util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests written out as lower-case hex text.
 */
public class DigestUtils {

    public static String md5Hex(String data) {
        return hex("MD5", data);
    }

    /**
     * UTF-8 is fixed, so the same text gives the same hash on every device. MD5 gives 32 hex
     * digits and SHA-256 gives 64.
     */
    static String hex(String algorithm, String data) {
        try {
            final byte[] digest = MessageDigest.getInstance(algorithm)
                    .digest(data.getBytes(StandardCharsets.UTF_8));
            final StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The & 0xff with %02x keeps the leading zero and the sign: 0x0a becomes "0a" and
                // -1 becomes "ff".
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // every Java platform carries MD5 and SHA-256
            throw new IllegalStateException(e);
        }
    }
}
