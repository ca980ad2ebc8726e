/*
 * Produces lower-case hex MD5 or SHA-1 digests of a string's UTF-8 bytes or of a file's contents.
 * Either method returns null after printing the stack trace when anything throws. A file is read
 * in 4096-byte chunks, so it is never held whole in memory.
 */
package welrero.eu.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class HashUtils {

    public enum HashMethod {
        MD5("MD5"),
        /**
         * These texts are the standard algorithm names that MessageDigest.getInstance accepts.
         */
        SHA1("SHA-1");

        private final String algorithm;

        HashMethod(String algorithm) {
            this.algorithm = algorithm;
        }
    }

    public static String getStringHash(String text, HashMethod method) {
        try {
            MessageDigest digest = MessageDigest.getInstance(method.algorithm);
            return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getFileHash(File file, HashMethod method) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance(method.algorithm);
            byte[] buffer = new byte[4096];
            int size;
            while ((size = in.read(buffer)) != -1) {
                digest.update(buffer, 0, size);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Formatter treats a negative Byte as unsigned, so each byte gives exactly two digits.
            // For example, -1 gives "ff" and 10 gives "0a", so MD5 yields 32 characters and SHA-1
            // yields 40.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
