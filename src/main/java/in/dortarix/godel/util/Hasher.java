package in.dortarix.godel.util;

import android.os.Build;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes, and encodes data with a key of this device. This build holds no decoder for what it
 * encodes.
 */
public class Hasher {

    private static Hasher instance;

    /**
     * Created under the class lock, so concurrent first callers share one instance.
     */
    public static Hasher getInstance() {
        synchronized (Hasher.class) {
            if (instance == null) {
                instance = new Hasher();
            }
            return instance;
        }
    }

    /**
     * SHA-256 of the text, as lower-case hex.
     */
    public String hash(String text) {
        StringBuilder hex = new StringBuilder();
        // The text is read in the platform charset. Each byte prints as two hex digits, so the
        // result is always 64 characters.
        for (byte b : digest(text.getBytes())) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public String getDeviceKey() {
        // The key is stable for as long as these build fields stay the same on the device.
        return hash(Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.FINGERPRINT);
    }

    /**
     * AES with the device key; the random IV comes first in the result.
     */
    public byte[] encode(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key is the first 16 bytes of the SHA-256 of the device key's hex text, which
            // makes it AES-128.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest(getDeviceKey().getBytes()), 16), "AES"));
            // Init picks a random 16-byte IV. Example: 20 bytes of data pad to 32, so the result
            // is 16 + 32 = 48 bytes.
            byte[] iv = cipher.getIV();
            byte[] body = cipher.doFinal(data);
            byte[] result = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, result, iv.length, body.length);
            return result;
        } catch (GeneralSecurityException e) {
            // A missing algorithm is surfaced unchecked, so callers need no checked handling.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gzipped, then encoded: the body type application/x-godel-gzip-encrypted.
     */
    public byte[] encrypt(byte[] data) {
        return encode(FileUtils.gzip(data));
    }

    private static byte[] digest(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
