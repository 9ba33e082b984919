package com.brirorel.sdk.code;

/**
 * Lifecycle callbacks for one download, each given its current DownloadInfo.
 */
public interface DownloadListener {

    void onStart(DownloadInfo info);

    void onProgress(DownloadInfo info);

    void onPause(DownloadInfo info);

    void onError(DownloadInfo info);

    void onComplete(DownloadInfo info);
}
