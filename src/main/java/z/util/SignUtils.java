package z.util;

import java.security.MessageDigest;

/**
 * The one digest of the app: the MD5 of a string's UTF-8 bytes as 32 lower-case hex digits. It
 * signs the request parameters (CommonParams) and names cached files after their url, so the same
 * text always gives the same name.
 */
public class SignUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Returns null for null text.
     */
    public static String sign(String text) {
        if (text == null)
            return null;

        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                out[i * 2] = HEX[(digest[i] >> 4) & 0xF];
                out[i * 2 + 1] = HEX[digest[i] & 0xF];
            }
            return new String(out);
        } catch (Exception e) {
            // MD5 and UTF-8 are always present on the platform
            throw new IllegalStateException(e);
        }
    }
}
