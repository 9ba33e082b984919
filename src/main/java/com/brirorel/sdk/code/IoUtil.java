/*
 * Stream and connection helpers that report failures to ErrorLogger instead of throwing, plus a
 * whole-file reader that returns null on failure.
 */
package com.brirorel.sdk.code;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

public class IoUtil {


    /**
     * A null argument is ignored, and a failing close is reported rather than thrown, so callers
     * can use this in finally blocks.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable == null) {
                return;
            }
            closeable.close();
        } catch (Exception e) {
            ErrorLogger.getInstance().report(e);
        }
    }

    public static void disconnectQuietly(HttpURLConnection connection) {
        try {
            if (connection == null) {
                return;
            }
            connection.disconnect();
        } catch (Exception e) {
            ErrorLogger.getInstance().report(e);
        }
    }

    /**
     * Returns null when the file does not exist, when reading fails, or when UTF-8 decoding is
     * unavailable. Otherwise it returns the whole content decoded as UTF-8, and an empty file
     * gives an empty string.
     */
    public static String readFileToString(File file) {
        FileInputStream inputStream = null;
        ByteArrayOutputStream outputStream = null;
        if (file.exists()) {
            try {
                inputStream = new FileInputStream(file);
                outputStream = new ByteArrayOutputStream(1000);
                copyStream(inputStream, outputStream);
            } catch (Exception e) {
                outputStream = null; // partial content is not returned
                SdkLogger.logException("load file error", e);
                ErrorLogger.getInstance().report(e);
            } finally {
                // Only the input stream needs closing; the byte array stream holds no system
                // resource.
                closeQuietly(inputStream);
            }
        }
        String ret = null;
        if (outputStream != null) {
            try {
                ret = outputStream.toString("UTF-8");
            } catch (UnsupportedEncodingException e) {
                SdkLogger.logException("load file error", e);
                ErrorLogger.getInstance().report(e);
            }
        }
        return ret;
    }

    /**
     * Copies in 8 KB chunks until read returns -1 and then flushes; neither stream is closed here,
     * so closing is left to the caller.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] b = new byte[8192];
        int nRead;
        while ((nRead = inputStream.read(b)) != -1) {
            outputStream.write(b, 0, nRead);
        }
        outputStream.flush();
    }
}
