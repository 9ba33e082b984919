/*
 * Gzip-compresses and decompresses byte arrays entirely in memory. Errors go to ErrorLogger rather
 * than being thrown, so callers may get partial or empty output instead of an exception.
 */
package com.brirorel.sdk.code;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {

    /**
     * If an IOException occurs, the bytes written before the failure are returned, which may not
     * be a complete gzip stream.
     */
    public static byte[] compress(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            GZIPOutputStream zout = new GZIPOutputStream(out);
            zout.write(bytes);
            zout.close();
        } catch (IOException e) {
            ErrorLogger.getInstance().report(e);
        }
        return out.toByteArray();
    }

    public static byte[] decompress(byte[] bytes) {
        // Null or empty input returns null without touching any stream.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        InputStream in = null;
        GZIPInputStream ginzip = null;
        ByteArrayOutputStream out = null;
        byte[] buffer = null;
        try {
            in = new ByteArrayInputStream(bytes);
            out = new ByteArrayOutputStream();
            // If the header is not valid gzip, this throws, and the finally block returns the
            // empty array from out.
            ginzip = new GZIPInputStream(in);
            buffer = new byte[1024];
            int offset = -1;
            while ((offset = ginzip.read(buffer, 0, 1024)) != -1) {
                out.write(buffer, 0, offset);
            }
            ginzip.close();
            in.close();
            buffer = out.toByteArray();
            out.flush();
            out.close();
        } catch (Exception exception) {
            ErrorLogger.getInstance().report(exception);
        } finally {
            try {
                if (ginzip != null)
                    ginzip.close();
                if (in != null)
                    in.close();
                if (out != null) {
                    // This runs on success and on failure, so a stream that breaks partway still
                    // returns the bytes decompressed up to that point.
                    buffer = out.toByteArray();
                    out.flush();
                    out.close();
                }
            } catch (Exception exception) {
                ErrorLogger.getInstance().report(exception);
            }
        }
        return buffer;
    }
}
