package tech.zenvirex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;

public class Utils {

    static boolean isEmptyString(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Lowercase hex MD5 of the string's bytes, or "" when it can't be computed.
     */
    static String md5(String str) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8")));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The prefix followed by 32 random hex digits, the shape of a prefixed md5.
     */
    static String generateRandomHashWithPrefix(char prefix) {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return prefix + hex(bytes);
    }

    /**
     * The body of a GET of the url as text, or null on any failure.
     */
    static String stringFromURL(URL url) {
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
