/*
 * Downloads every URL in a placement's task list on the shared executor, saving each to its bundle
 * file, and sets the placement's ready flag by type only when every needed download succeeded.
 * Each download streams into a ".part" sibling and then renames it, so the final path never holds
 * a half-written file. A zip is then checked against the response's ETag and unpacked. Reporter is
 * a separate concurrent set of placement names.
 */
package com.brirorel.sdk.code;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches a placement's resources (its page and images) into the files BundleUtils.getBundleFile
 * names, then marks the placement ready. A zip resource is checked against the ETag the server
 * gives (its SHA-256) and unpacked beside the other files.
 */
public class PlacementLoader {

    private static final PlacementLoader instance = new PlacementLoader();

    public static PlacementLoader getInstance() {
        return instance;
    }

    /**
     * Runs on the worker. Files already on disk are kept unless force is set.
     */
    public void load(String placementId, boolean force) {
        // Returns at once, so ready flags change later and from a worker thread.
        SpinEnvironment.Singleton.getExecutor().execute(() -> loadResources(placementId, force));
    }

    private void loadResources(String placementId, boolean force) {
        AdConfigBuilder adConfig = SpinEnvironment.Singleton.adConfig;
        // An unknown id or absent config ends the load with only a log entry and no ready flag
        // change.
        PlacementConfig config = adConfig == null ? null : adConfig.getPlacements().get(placementId);
        if (config == null) {
            SdkLogger.logError("PlacementLoader, no placement: " + placementId);
            return;
        }
        boolean complete = true;
        LinkedList tasks = config.getTasks();
        if (tasks != null) {
            for (Object task : tasks) {
                String url = (String) task;
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                File file = BundleUtils.getBundleFile(url);
                if (force || !file.exists()) {
                    // The non-short-circuit &= still runs download for the remaining URLs after
                    // one fails. Skipped files count as present: with force false and both of two
                    // files on disk, no request is made and the placement becomes ready.
                    complete &= download(url, file);
                }
            }
        }
        if (!complete) {
            SdkLogger.logError("PlacementLoader, resources missing: " + placementId);
            return;
        }
        // Types other than 0, 1 and 2 finish without setting any flag.
        if (config.getType() == 0) {
            PlacementInfo.Singleton.setInteractiveReady(placementId, true);
        } else if (config.getType() == 1) {
            PlacementInfo.Singleton.setOfferWallReady(placementId, true);
        } else if (config.getType() == 2) {
            PlacementInfo.Singleton.setGSpaceReady(placementId, true);
        }
    }

    private boolean download(String url, File file) {
        HttpURLConnection connection = null;
        InputStream in = null;
        FileOutputStream out = null;
        // Deleted in finally on every exit; after a successful rename it no longer exists, so the
        // delete has nothing to remove.
        File part = new File(file.getPath() + ".part");
        try {
            connection = ApiClient.openConnection(url);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // Creates the parent directories before the part file is opened in them.
            file.getParentFile().mkdirs();
            in = connection.getInputStream();
            out = new FileOutputStream(part);
            IoUtil.copyStream(in, out);
            // Closed before the rename so all bytes are written when the file appears at its final
            // path.
            out.close();
            if (!part.renameTo(file)) {
                return false;
            }
            if (file.getName().endsWith(".zip")) {
                String eTag = connection.getHeaderField("ETag");
                // Surrounding quotes are stripped, so a header value of "ab12" in quotes becomes
                // ab12; with no header an empty string is passed on.
                String checksum = eTag == null ? "" : eTag.replace("\"", "");
                // The unzip result becomes the download result, so a failed check marks the
                // placement incomplete.
                return BundleUtils.verifyAndUnzip(SpinEnvironment.Singleton.getApplication(), checksum, file);
            }
            return true;
        } catch (Exception e) {
            // Any I/O or HTTP failure is reported and counted as a failed download.
            ErrorLogger.getInstance().report(e);
            return false;
        } finally {
            IoUtil.closeQuietly(in);
            IoUtil.closeQuietly(out);
            IoUtil.disconnectQuietly(connection);
            part.delete();
        }
    }

    /**
     * Which placements' shows have been reported since they were last reset.
     */
    public enum Reporter {
        INSTANCE;

        private final Set<String> reported = ConcurrentHashMap.newKeySet();

        /**
         * Adding a name twice leaves one entry; removing an absent name does nothing.
         */
        public void setReported(String placementName, boolean isReported) {
            if (isReported) {
                reported.add(placementName);
            } else {
                reported.remove(placementName);
            }
        }
    }
}
