/*
 * Saves images and downloaded files into shared media storage and reports results per item.
 * downloadImages takes a JSON array of items and either decodes a base64 data URL through
 * decodeBase64Bitmap and saveBitmap or fetches a URL through downloadFile and downloadMimeType;
 * both paths write a private copy under the SDK files path before saveFileToMediaStore copies it
 * into public storage. Before Android Q that copy goes straight into a Pictures/Spin folder; from
 * Q on a MediaStore row is inserted and written through the content resolver.
 * ensureInsideDirectory checks each private and legacy target path, and the async variant runs the
 * batch on the SDK executor.
 */
package com.brirorel.sdk.code;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageUtil {

    /**
     * Unchecked, so it can leave downloadMimeType despite its IOException-only signature;
     * downloadImages maps it to error code 1.
     */
    public static class NoEnoughSpaceException extends RuntimeException {

    }

    /**
     * Copies file into shared storage under name and returns its Uri, or null when nothing was
     * created. From Q on, type selects the collection: 'image', 'video', or Downloads for anything
     * else.
     */
    private static Uri saveFileToMediaStore(String type, File file, String name) throws IOException {
        InputStream ips = null;
        OutputStream ops = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Legacy path: every type lands in Pictures/Spin, but only image and video files are
            // sent to the media scanner.
            File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures/Spin");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File outFile = new File(dir, name);
            // Rejects names such as '../x' that would resolve outside the folder, before any bytes
            // are written.
            ensureInsideDirectory(outFile, dir);
            try {
                ips = new FileInputStream(file);
                ops = new FileOutputStream(outFile);
                byte[] buffer = new byte[1024];
                int length = -1;
                while ((length = ips.read(buffer)) != -1) {
                    ops.write(buffer, 0, length);
                }
            } finally {
                IoUtil.closeQuietly(ips);
                IoUtil.closeQuietly(ops);
            }
            if (outFile.exists()) {
                Uri uri = Uri.fromFile(outFile);
                if ("image".equalsIgnoreCase(type) || "video".equalsIgnoreCase(type)) {
                    scanMediaFileAsync(uri);
                }
                return uri;
            }
            return null;
        }
        Uri uri = null;
        // A String switch throws NullPointerException on a null type; the callers here always pass
        // a non-null value.
        switch (type) {
            case "image": {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Spin");
                uri = SpinEnvironment.Singleton.getApplication().getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values);
                break;
            }
            case "video": {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Spin");
                uri = SpinEnvironment.Singleton.getApplication().getContentResolver().insert(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        values);
                break;
            }
            default: {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Spin");
                uri = SpinEnvironment.Singleton.getApplication().getContentResolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        values);
                break;
            }
        }
        // If openOutputStream returns null, the inserted row stays empty and its Uri is still
        // returned.
        if (uri != null) {
            try {
                scanMediaFileAsync(uri);
                ops = SpinEnvironment.Singleton.getApplication().getContentResolver().openOutputStream(uri);
                ips = new FileInputStream(file);
                if (ops != null) {
                    byte[] buffer = new byte[10240];
                    int length = -1;
                    while ((length = ips.read(buffer)) != -1) {
                        ops.write(buffer, 0, length);
                    }
                }
            } catch (IOException e) {
                IoUtil.closeQuietly(ops);
                // A failed copy deletes the half-written row and rethrows, so callers never get a
                // Uri to a partial file.
                SpinEnvironment.Singleton.getApplication().getContentResolver().delete(uri, null, null);
                throw e;
            } finally {
                IoUtil.closeQuietly(ips);
                IoUtil.closeQuietly(ops);
            }
        }
        return uri;
    }

    /**
     * Compares canonical paths, which resolve '..' and symlinks. The separator is appended so a
     * sibling such as '/data/Spin2/a' doesn't pass for the directory '/data/Spin'.
     */
    private static void ensureInsideDirectory(File file, File dir) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Invalid file name: " + file.getName());
        }
    }

    private static void scanMediaFile(Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            SpinEnvironment.Singleton.getApplication().sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Posts the scan broadcast to the main thread; a null Uri is ignored.
     */
    private static void scanMediaFileAsync(Uri uri) {
        if (uri == null) return;
        SpinEnvironment.Singleton.postOnMainThread(() -> {
            scanMediaFile(uri);
        });
    }

    // Downloads url into outputFile and returns the primary part of its Content-Type.
    public static String downloadMimeType(String url, File outputFile) throws IOException {
        // Returns an empty string, without creating outputFile, for an empty url or a non-200
        // response.
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        FileOutputStream fileOutputStream = null;
        InputStream connectionStream = null;
        HttpURLConnection connection = ApiClient.openConnection(url);
        try {
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            String size = connection.getHeaderField("Content-Length");
            String type = connection.getHeaderField("Content-Type");
            // When Content-Length is present and numeric, free space on external storage
            // (available blocks times block size) must cover it; a non-numeric length skips the
            // check.
            if (!TextUtils.isEmpty(size)) {
                try {
                    long fileSize = Long.parseLong(size);
                    File outputDir = Environment.getExternalStorageDirectory();
                    StatFs statFs = new StatFs(outputDir.getPath());
                    long blockSize = statFs.getBlockSizeLong();
                    long availableBlocks = statFs.getAvailableBlocksLong();
                    if (availableBlocks * blockSize < fileSize) {
                        SdkLogger.logError("Download file error, url: " + url + ", error: " + "no enough space");
                        throw new NoEnoughSpaceException();
                    }
                } catch (NumberFormatException ignore) {
                }
            }
            connectionStream = connection.getInputStream();
            fileOutputStream = new FileOutputStream(outputFile);
            // android.os.FileUtils.copy exists from Android Q; this branch uses it only above Q,
            // that is from R on.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                FileUtils.copy(connectionStream, fileOutputStream);
            } else {
                IoUtil.copyStream(connectionStream, fileOutputStream);
            }
            fileOutputStream.close();
            String contentType = "";
            try {
                // 'image/jpeg; charset=x' gives 'image', which saveFileToMediaStore maps to the
                // images collection; a null header throws here and leaves the result empty.
                contentType = type.split("/")[0].toLowerCase();
            } catch (Exception e) {
                if (type != null) {
                    contentType = type;
                }
            }
            return contentType;
        } finally {
            IoUtil.closeQuietly(connectionStream);
            IoUtil.closeQuietly(fileOutputStream);
            IoUtil.disconnectQuietly(connection);
        }
    }


    /**
     * Decodes the Base64 text after the first comma of a data URL, or the whole string when there
     * is no comma. Returns null for null input, invalid Base64 or bytes that aren't a decodable
     * image.
     */
    public static Bitmap decodeBase64Bitmap(String dataUrl) {
        Bitmap bitmap = null;
        try {
            int commaIndex = dataUrl.indexOf(",");
            String base64Data = dataUrl.substring(commaIndex + 1);
            byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        } catch (Exception ignored) {
        }
        return bitmap;
    }

    /**
     * Writes bitmap as JPEG at quality 100 into the files path under fileName, then copies it to
     * the media store under a timestamp-prefixed name: 'a.jpg' becomes '<millis>a.jpg'. With no
     * fileName both names are '<millis>.jpg'.
     */
    public static Uri saveBitmap(Bitmap bitmap, String fileName) throws IOException {
        String testFileName = "";
        if (TextUtils.isEmpty(fileName)) {
            fileName = System.currentTimeMillis() + ".jpg";
            testFileName = fileName;
        } else {
            testFileName = System.currentTimeMillis() + fileName;
        }
        File imageFile = new File(SpinEnvironment.Singleton.getFilesPath(), fileName);
        ensureInsideDirectory(imageFile, new File(SpinEnvironment.Singleton.getFilesPath(), "."));
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            // The JPEG bytes are written before saveFileToMediaStore reads the file back; the
            // stream itself is closed only afterwards, in finally.
            fos.flush();
            return saveFileToMediaStore("image", imageFile, testFileName);
        } finally {
            IoUtil.closeQuietly(fos);
        }
    }

    /**
     * A null item, from an array entry that isn't a JSON object, is dropped without being
     * reported.
     */
    private static void markFailed(JSONObject imageItem, int code, JSONArray failedList) throws JSONException {
        if (imageItem != null) {
            imageItem.put("err", code);
            failedList.put(imageItem);
        }
    }

    /**
     * Downloads url to a temporary file in the files path and returns its media-store Uri; the
     * temporary file is deleted in finally whatever the outcome.
     */
    public static Uri downloadFile(String name, String url) throws IOException {
        File outputFile = null;
        try {
            String localName = "";
            if (TextUtils.isEmpty(name)) {
                // With no name, the last URL segment is used. Without a dot it becomes
                // '<millis>.jpg'; otherwise names over 40 characters keep their last 40, so the
                // extension survives, and the media-store name gets a '<millis>' prefix.
                String[] parts = url.split("/");
                name = parts[parts.length - 1];
                if (!name.contains(".")) {
                    name = System.currentTimeMillis() + ".jpg";
                    localName = name;
                } else {
                    if (name.length() > 40) {
                        name = name.substring(name.length() - 40);
                    }
                    localName = System.currentTimeMillis() + name;
                }
            } else {
                localName = System.currentTimeMillis() + name;
            }
            File targetFile = new File(SpinEnvironment.Singleton.getFilesPath(), name);
            ensureInsideDirectory(targetFile, new File(SpinEnvironment.Singleton.getFilesPath(), "."));
            outputFile = targetFile;
            // The returned primary MIME type decides which media collection the file is stored in.
            String type = downloadMimeType(url, outputFile);
            return saveFileToMediaStore(type, outputFile, localName);
        } finally {
            if (outputFile != null) {
                try {
                    outputFile.delete();
                } catch (Exception ignore) {
                }
            }
        }
    }

    // Error codes: 1 = not enough space, 2 = base64 decode failed, 3 = save failed.
    private static void downloadImages(JSONArray data, ResultCallback callback) {
        try {
            // Each item ends in exactly one of these lists, unless it isn't a JSON object.
            JSONArray failedList = new JSONArray();
            JSONArray savedList = new JSONArray();
            int count = data.length();
            for (int i = 0; i < count; i++) {
                JSONObject imageItem = null;
                String url = null;
                try {
                    imageItem = data.optJSONObject(i);
                    String name = imageItem.optString("name");
                    long size = imageItem.optLong("size");
                    // The optional size field is checked against free external storage before any
                    // work; 0 or a missing field skips the check.
                    if (size > 0) {
                        File outputDir = Environment.getExternalStorageDirectory();
                        StatFs statFs = new StatFs(outputDir.getPath());
                        long blockSize = statFs.getBlockSizeLong();
                        long availableBlocks = statFs.getAvailableBlocksLong();
                        if (availableBlocks * blockSize < size) {
                            SdkLogger.logError("ImageUtil download file error, no enough space, name: " + name);
                            markFailed(imageItem, 1, failedList);
                            continue;
                        }
                    }
                    String type = imageItem.optString("type");
                    url = imageItem.optString("url");
                    Uri uri = null;
                    if ("base64".equalsIgnoreCase(type)) {
                        // For base64 items the data URL is taken out of the item, so reported
                        // items don't carry the payload.
                        imageItem.remove("url");
                        Bitmap bitmap = decodeBase64Bitmap(url);
                        if (bitmap == null) {
                            SdkLogger.logError("ImageUtil base64 decode bitmap failed: " + name);
                            markFailed(imageItem, 2, failedList);
                            continue;
                        }
                        uri = saveBitmap(bitmap, name);
                    } else {
                        uri = downloadFile(name, url);
                    }
                    if (uri != null) {
                        savedList.put(imageItem);
                    } else {
                        markFailed(imageItem, 3, failedList);
                    }
                } catch (NoEnoughSpaceException e) {
                    SdkLogger.logError("ImageUtil download file error, url: " + url + ", error: " + "NoEnoughSpaceException");
                    markFailed(imageItem, 1, failedList);
                } catch (Exception e) {
                    SdkLogger.logError("ImageUtil download file error, url: " + url + ", error: " + e.getMessage());
                    markFailed(imageItem, 3, failedList);
                }
            }
            if (callback != null) {
                JSONObject result = new JSONObject();
                // Empty lists are omitted, so an empty input yields {} and a fully successful
                // batch has only 'saved'.
                if (failedList.length() > 0) {
                    result.put("failed", failedList);
                }
                if (savedList.length() > 0) {
                    result.put("saved", savedList);
                }
                callback.onResult(result);
            }
        } catch (Exception e) {
            SdkLogger.logError("ImageUtil download file error: " + e.getMessage());
            if (callback != null) {
                callback.onResult(null);
            }
        }
    }

    /**
     * Runs on the SDK's executor; the callback is invoked on that thread, not the main
     * thread.
     */
    public static void downloadImagesAsync(JSONArray data, ResultCallback callback) {
        SpinEnvironment.Singleton.getExecutor().execute(() -> {
            downloadImages(data, callback);
        });
    }

    /**
     * Receives the batch result object, or null when the batch failed as a whole.
     */
    public interface ResultCallback {
        void onResult(JSONObject result);
    }
}
