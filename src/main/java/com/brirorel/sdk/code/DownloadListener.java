/*
 * Callbacks for each stage of an app download, from start and progress to completion, failure and
 * install, each given that download's DownloadInfo.
 */
package com.brirorel.sdk.code;

public interface DownloadListener {

    void onDownloadStart(DownloadInfo info);

    void onDownloadProgress(DownloadInfo info);

    void onDownloadCompleted(DownloadInfo info);

    void onDownloadFailed(DownloadInfo info);

    void onDownloadInstalled(DownloadInfo info);
}
