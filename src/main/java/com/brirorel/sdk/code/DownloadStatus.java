package com.brirorel.sdk.code;

/**
 * Maps the download states that DownloadTasks and PackageChangeReceiver name by number to the
 * status stored in a DownloadInfo (and shown to pages).
 */
public final class DownloadStatus {

    public static final int DOWNLOADING = 0;
    public static final int DOWNLOADED = 1;
    public static final int INSTALLED = 2;
    public static final int REPORTED = 3;
    public static final int QUEUED = 4;
    public static final int FAILED = 5;

    private DownloadStatus() {
    }

    /**
     * State 1 queued, 2 downloading, 3 downloaded (apk ready to install), 4 installed, 5 installed
     * and reported, 7 failed; any other state gives -1, the status of a record that has none.
     */
    public static int statusOf(int state) {
        switch (state) {
            case 1:
                return QUEUED;
            case 2:
                return DOWNLOADING;
            case 3:
                return DOWNLOADED;
            case 4:
                return INSTALLED;
            case 5:
                return REPORTED;
            case 7:
                return FAILED;
            default:
                return -1;
        }
    }
}
