package data.security;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import util.Utils;

/**
 * Class which performs read and write operations into and out of a
 * {@link String} and a {@link CipherInputStream} | {@link CipherOutputStream}
 */
class IOSecureDataset {

    /**
     * Write an encrypted {@link String} into a {@link CipherOutputStream}
     */
    void writeTo(CipherOutputStream outputStream, String input) {
        // The text is Base64-encoded before encryption, so readFrom must decode after decryption;
        // the flags drop padding and line breaks from the stored form.
        final String encoded = Base64.encodeToString(input.getBytes(Charset.defaultCharset()), Base64.NO_PADDING | Base64.NO_WRAP);

        try {
            outputStream.write(encoded.getBytes());
            // Closing the stream is what flushes the final cipher block, so the file is incomplete
            // until this runs; the caller must not close it again.
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Read an encrypted {@link String} from a {@link CipherInputStream}
     */
    String readFrom(CipherInputStream inputStream) {
        List<Byte> values = new ArrayList<>();
        int nextByte;
        try {
            // Bytes are collected one at a time until end of stream; an IOException is rethrown
            // unchecked, so the caller treats the value as missing rather than decoding a part.
            while ((nextByte = inputStream.read()) != -1) {
                values.add((byte) nextByte);
            }
        } catch (IOException e) {
            throw new RuntimeException("readFrom: Failed to read the stored value", e);
        }
        return new String(Base64.decode(Utils.toByteArray(values), Base64.DEFAULT), Charset.defaultCharset());
    }

}
