/*
 * Returns the MD5 digest of a string as lowercase hex, or null when the input is null or MD5 is
 * unavailable. The input is encoded with the platform default charset before hashing.
 */
package app.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    public static final String md5(final String s) {
        if (s == null) return null;
        try {
            final String MD5 = "MD5";
            MessageDigest digest = MessageDigest.getInstance(MD5);
            // Update input string in message digest
            digest.update(s.getBytes());

            // Converts message digest value in base 16 (hex)
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte element : messageDigest) {
                // Masking with 0xFF maps the signed byte to 0..255, so byte -1 becomes 255 ("ff")
                // and not a sign-extended hex string.
                int nb = element & 0xFF;
                String str = Integer.toHexString(nb);
                // Left-pads single digits so each byte takes exactly two characters (10 becomes
                // "0a"), which gives 32 characters for the 16-byte digest.
                while (str.length() < 2) {
                    str = "0" + str;
                }
                hexString.append(str);
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

}
