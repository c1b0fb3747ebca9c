/*
 * Stand-in for the SCMI framework, the host that loads this project's applications and plug-ins.
 * Small helpers: closing and disposing without failing, and MD5 sums.
 */
package net.ralrolin.scmi.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.ralrolin.scmi.IDisposable;

public class ScmiUtil {

    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    public static void safeDispose(IDisposable disposable) {
        if (disposable != null) {
            try {
                disposable.dispose();
            } catch (RuntimeException e) {
                // nothing to do
            }
        }
    }

    /**
     * @return the MD5 sum of the stream's bytes in lower-case hex; the stream is read to its end
     */
    public static String createMd5(InputStream inputStream) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] buffer = new byte[8192];
        for (int read = inputStream.read(buffer); read != -1; read = inputStream.read(buffer)) {
            digest.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
