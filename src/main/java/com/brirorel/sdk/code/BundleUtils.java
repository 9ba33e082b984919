/*
 * Checks a downloaded bundle's SHA-256 against an expected hex checksum and, only on a match,
 * extracts its zip entries into the spin directory, skipping any entry whose canonical path lands
 * outside that directory. verifyAndUnzip drives the flow: it hashes the file, compares the digest,
 * then calls unzipBundle. unzipBundle loops over the entries and hands each one to extractEntry,
 * sharing a single 1024-byte buffer. getBundleFile maps an eTag's URI path onto the files path.
 * findMetadataValue scans a cache directory for a file matching a key's base name and extension
 * and pulls a quoted value from its text through readFileBytes.
 */
package com.brirorel.sdk.code;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BundleUtils {
    public static final int NONE = 0;

    /**
     * Verifies the bundle against the provided checksum, and in case the bundle is considered valid, unzips the bundle to the spin directory.
     */
    public static boolean verifyAndUnzip(Context appContext, String checksum, File bundleFile) {
        // Stays false unless the digest matches and extraction then succeeds, so a read failure, a
        // mismatch and a failed unzip all report false.
        boolean isVerified = false;
        String digest;
        InputStream in = null;

        // SHA-256 of the bundle file, empty when it cannot be read
        try {
            in = new FileInputStream(bundleFile);
            byte[] buffer = new byte[1024];
            // Hashing in 1024-byte chunks keeps memory use flat whatever the bundle size.
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            int read;
            // The loop stops on a read of 0 or -1; read returns -1 at end of stream.
            while ((read = in.read(buffer)) > 0) {
                sha256.update(buffer, 0, read);
            }
            digest = AesGcmUtil.bytesToHex(sha256.digest());
        } catch (Exception e) {
            digest = "";
        } finally {
            IoUtil.closeQuietly(in);
        }

        // checksum must be non-null, since equals is called on it. The match is an exact,
        // case-sensitive comparison with the hex text bytesToHex produced.
        if (checksum.equals(digest)) {
            BriroRelLog.logInfo("\u02bb\u02be\u02bf" + ", ow.zip check success");
            isVerified = unzipBundle(appContext, bundleFile);
        }

        return isVerified;
    }

    /**
     * Returns true unless an exception escapes the entry loop. Entries written before a failure
     * stay on disk.
     */
    private static boolean unzipBundle(Context appContext, File bundleFile) {
        boolean success = true;
        ZipInputStream zipInputStream = null;
        Context applicationContext = appContext.getApplicationContext();

        byte[] buffer = new byte[1024];
        try {
            // The target directory is canonicalized first so extractEntry can compare each entry's
            // canonical path to it by prefix. A non-canonical base would make that prefix check
            // reject valid entries.
            String bundleDirectory = new File(SpinEnvironment.getSpinPath(applicationContext)).getCanonicalPath();
            BriroRelLog.logDebug("\u02bb\u02be\u02bf" + ", " + "Attempting to unzip the bundle now to " + bundleDirectory);
            zipInputStream = new ZipInputStream(new FileInputStream(bundleFile));
            ZipEntry zipEntry;
            // getNextEntry positions the stream at that entry's data, so extractEntry reads the
            // entry straight from zipInputStream.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                BriroRelLog.logDebug("\u02bb\u02be\u02bf" + ", " + "Unzipping entry " + zipEntry);
                extractEntry(bundleDirectory, buffer, zipInputStream, zipEntry);
            }

            BriroRelLog.logDebug("\u02bb\u02be\u02bf" + ", " + "Successfully unzipped the bundle");
        } catch (Exception e) {
            success = false;
        } finally {
            IoUtil.closeQuietly(zipInputStream);
        }

        return success;
    }

    /**
     * The entry name is resolved against bundleDirectory and canonicalized. For example, name ../x
     * with bundleDirectory /d/spin becomes /d/x, which lacks the /d/spin/ prefix, so that entry is
     * skipped.
     */
    private static void extractEntry(String bundleDirectory, byte[] buffer, ZipInputStream zipInputStream, ZipEntry zipEntry) throws IOException {
        File unzippedFile = new File(bundleDirectory, zipEntry.getName());
        String canonicalPath = unzippedFile.getCanonicalPath();
        // Appending the separator stops a sibling such as /d/spin2 from passing as inside /d/spin.
        // An entry that resolves to the directory itself is skipped too.
        if (!canonicalPath.startsWith(bundleDirectory + File.separator)) {
            BriroRelLog.logDebug("\u02bb\u02be\u02bf" + ", Zip entry " + zipEntry + " would not be extracted inside the bundle directory, thus skipping it (bundleDirectory = " + bundleDirectory + ", canonicalPath = " + canonicalPath + ").");
        } else {
            if (zipEntry.isDirectory()) {
                BriroRelLog.logDebug("\u02bb\u02be\u02bf" + ", " + "Creating directory " + unzippedFile);
                // The mkdir result is only logged, so an already existing directory does not stop
                // extraction.
                boolean isCreated = unzippedFile.mkdir();
                BriroRelLog.logDebug("\u02bb\u02be\u02bf" + ", unzipBundle: is directory created: " + isCreated);
            } else {
                BriroRelLog.logDebug("\u02bb\u02be\u02bf" + ", " + "Recreating file " + unzippedFile);
                // Deleting and recreating replaces any copy left by an earlier extraction. Both
                // results are only logged.
                boolean deleted = unzippedFile.delete();
                boolean isCreated = unzippedFile.createNewFile();

                BriroRelLog.logDebug("\u02bb\u02be\u02bf" + ", unzipBundle: file deleted: " + deleted);
                BriroRelLog.logDebug("\u02bb\u02be\u02bf" + ", unzipBundle: file created: " + isCreated);
                FileOutputStream fos = new FileOutputStream(unzippedFile);
                try {
                    int len;
                    // read on a ZipInputStream returns -1 at the end of the current entry, not of
                    // the archive, so this loop copies exactly one entry.
                    while ((len = zipInputStream.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                } catch (SecurityException e) {
                    BriroRelLog.logError("\u02bb\u02be\u02bf" + ", Could not get canonical path for " + unzippedFile + " (bundleDirectory = " + bundleDirectory + ", zipEntry.getName() = " + zipEntry.getName() + "): " + e.getMessage());
                } finally {
                    BriroRelLog.logDebug("\u02bb\u02be\u02bf" + ", " + "Unzipped entry " + zipEntry);
                    // closeEntry sits in finally so the stream is ready for the next getNextEntry.
                    // An IOException from write still reaches unzipBundle after this cleanup.
                    zipInputStream.closeEntry();
                    IoUtil.closeQuietly(fos);
                }
                // Returning here avoids a second closeEntry below, which serves skipped and
                // directory entries.
                return;
            }
        }
        zipInputStream.closeEntry();
    }

    public static File getBundleFile(String eTag) {
        String filesPath = SpinEnvironment.Singleton.getFilesPath();
        String filename = TextUtils.isEmpty(eTag) ? null : URI.create(eTag).getPath();
        String path = StringBuilderUtil.builderOf(filesPath).append(File.separator).append(filename).toString();
        return new File(path);
    }

    /**
     * read metadata.
     */
    public static String findMetadataValue(String cacheDir, String key, String name) {
        // The key is joined to cacheDir only to get a base name, an extension and the directory to
        // scan, so the file itself need not exist.
        String path = StringBuilderUtil.builderOf(cacheDir).append(File.separator).append(key).toString();
        File file = new File(path);


        // For key bundle.v1.json, filename is bundle and fileType is json. A key with no dot
        // returns an empty string.
        String[] filenames = file.getName().split("\\.");
        if (filenames.length < 2) {
            return "";
        }
        String filename = filenames[0];
        String fileType = filenames[filenames.length - 1];
        String content;
        File dir = file.getParentFile();
        if (dir != null && dir.exists()) {
            File[] files = dir.listFiles();
            for (File child : files) {
                String cache = "";
                String suffix;
                String cName = child.getName();
                // A name with no dot, or with its only dot first, gets an empty suffix and never
                // matches, because split drops trailing empty strings and fileType is therefore
                // never empty.
                int last = cName.lastIndexOf(".");
                if (last > 0) {
                    suffix = cName.substring(last + 1);
                } else {
                    suffix = cache;
                }

                // Matching the base name by prefix lets both bundle.json and bundle_old.json
                // qualify. Files are tried in listFiles order, and the first one that yields a
                // value wins.
                if (cName.startsWith(filename) && suffix.equals(fileType)) {
                    byte[] bytes = readFileBytes(child.getPath());
                    content = new String(bytes);

                    // This is a text search, not JSON parsing, and only the first occurrence of
                    // name counts. For content {"ver":"1.2"} with name "ver" (quotes included),
                    // the rest is :"1.2"}, which yields 1.2.
                    int col = content.indexOf(name);
                    if (col > 0) {
                        content = content.substring(col + name.length());
                        if (content.startsWith(":")) {
                            content = content.substring(content.indexOf("\"") + 1);
                            content = content.substring(0, content.indexOf("\""));
                            return content;
                        }
                    }
                }
            }
        }

        return "";
    }

    /**
     * Returns null when the file is missing or any read fails; otherwise it returns the whole
     * content in memory. The close calls sit after the try, so they run on both the success and
     * failure paths.
     */
    public static byte[] readFileBytes(String filePath) {
        byte[] data;
        ByteArrayOutputStream out = null;
        FileInputStream in = null;

        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }

            in = new FileInputStream(file);
            out = new ByteArrayOutputStream();

            IoUtil.copyStream(in, out);
            data = out.toByteArray();
        } catch (Throwable error) {
            data = null;
        }

        IoUtil.closeQuietly(in);
        IoUtil.closeQuietly(out);

        return data;
    }
}
