/*
 * Downloads one apk on a background thread into a temporary file, resumes with an HTTP Range
 * request when a partial file exists, then moves the file to the task's final path and installs
 * it. run drives everything: it marks the task as downloading, then loops for up to ten attempts.
 * Each attempt opens a fresh connection, chooses between a fresh start and a resume, streams the
 * bytes and checks the length. The task record is re-encoded and stored through
 * DownloadKeyValueProvider after every state change and every chunk, so a downloader later built
 * from that record resumes from its received count.
 */
package com.brirorel.sdk.code;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.Set;

class FileDownloader extends Thread {

    private DownloadInfo taskInfo;

    private HttpURLConnection connection;

    /**
     * Starts below zero so that the first chunk, even at 0%, triggers a progress notification.
     */
    private int percent = -1;

    /**
     * Seeded in the constructor from the stored size and received count; a size below 1 makes run
     * treat the task as a first download.
     */
    private volatile long totalLength = 0;

    private volatile long downloadedLength = 0;

    private RandomAccessFile file;

    private InputStream inputStream;

    /**
     * Counts failed attempts across the loop. Each exception, short body or failed move adds one,
     * and reaching ten ends the loop with a failure.
     */
    private int retryCount = 0;


    public FileDownloader(DownloadInfo downloadInfo) {
        taskInfo = downloadInfo;
        totalLength = this.taskInfo.getSize();
        downloadedLength = taskInfo.getReceived();
    }

    /**
     * Returns true when the directory exists or was created, and false on any exception; callers
     * ignore the result.
     */
    private boolean ensureDir(String path) {
        try {
            File file = new File(path);
            return file.exists() ? true : file.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void notifyProgress() {
        Set<DownloadListener> listeners = DownloadTasks.getListeners();
        if (listeners != null && !listeners.isEmpty()) {
            for (DownloadListener obj : listeners) {
                if (obj != null) {
                    obj.onDownloadProgress(this.taskInfo);
                }
            }
        }
    }

    private void notifyCompleted() {
        Set<DownloadListener> listeners = DownloadTasks.getListeners();
        if (listeners != null && !listeners.isEmpty()) {
            for (DownloadListener obj : listeners) {
                if (obj != null) {
                    obj.onDownloadCompleted(taskInfo);
                }
            }
        }
    }

    private void onFailed() {
        SdkLogger.logInfo(StringBuilderUtil.builderOf("downloadFailed ").append(this.taskInfo.getAppId()).toString());
        taskInfo.setStatus(DownloadStatus.FAILED);
        DownloadKeyValueProvider.getInstance().putValue(this.taskInfo.getAppId(), this.taskInfo.toEncodedString());
        Set<DownloadListener> listeners = DownloadTasks.getListeners();
        if (listeners != null && !listeners.isEmpty()) {
            for (DownloadListener obj : listeners) {
                if (obj != null) {
                    obj.onDownloadFailed(this.taskInfo);
                }
            }
        }
    }

    @Override
    public void run() {

        // 准备阶段
        taskInfo.setStatus(DownloadStatus.DOWNLOADING);
        // The start time is set only on the first run, so resumed runs keep the original start.
        if (taskInfo.getDownloadTimes() == 0) {
            taskInfo.setDownloadStart(System.currentTimeMillis());
        }
        DownloadKeyValueProvider.getInstance().putValue(taskInfo.getAppId(), taskInfo.toEncodedString());
        Set<DownloadListener> listeners = DownloadTasks.getListeners();
        if (listeners != null && !listeners.isEmpty()) {
            for (DownloadListener obj : listeners) {
                if (obj != null) {
                    obj.onDownloadStart(this.taskInfo);
                }
            }
        }

        // 重试阶段
        SdkLogger.logInfo(StringBuilderUtil.builderOf("Start download : ").append(this.taskInfo.getAppId()).toString());
        while (retryCount < 10) {
            try {
                // 1.创建连接
                connection = ApiClient.openConnection(this.taskInfo.getUrl());
                // 2.设置连接参数（超时）
                connection.setConnectTimeout(5 * 1000);
                connection.setReadTimeout(10 * 1000);
                // A stored size below 1 means no content length was ever recorded, so the file is
                // laid out from scratch.
                if (totalLength < 1) {
                    SdkLogger.logInfo("first download : " + this.taskInfo.getAppId());
                    // 初始化下载状态
                    prepareFile();
                } else if (hasPartialFile()) {
                    SdkLogger.logInfo("re-download from exist file : " + this.taskInfo.getAppId());
                    // The Range header has to be set before getResponseCode sends the request.
                    // Resuming at 4,000 of 10,000 bytes asks for "bytes=4000-" and seeks the file
                    // to offset 4000.
                    file = new RandomAccessFile(SpinEnvironment.Singleton.getTempDownloadPath().concat(this.taskInfo.getAppId().concat(".apk")), "rwd");
                    file.seek(downloadedLength);
                    connection.setRequestProperty("Range", "bytes=" + downloadedLength + "-");
                    taskInfo.setDownloadTimes(taskInfo.getDownloadTimes() + 1);
                    DownloadKeyValueProvider.getInstance().putValue(this.taskInfo.getAppId(), this.taskInfo.toEncodedString());
                } else {
                    totalLength = 0;
                    downloadedLength = 0;
                    SdkLogger.logInfo(StringBuilderUtil.builderOf("re-download from 0 : ").append(this.taskInfo.getAppId()).toString());
                    // 初始化下载状态
                    prepareFile();
                }

                int resCode = connection.getResponseCode();
                // 200是服务器完整返回请求的信息
                boolean isOk = resCode == HttpURLConnection.HTTP_OK;
                boolean isPartial = resCode == HttpURLConnection.HTTP_PARTIAL;
                // Any status other than 200 or 206 reports the failure once and leaves the loop
                // with no further retries.
                boolean isFailed = !isOk & !isPartial;
                if (isFailed) {
                    onFailed();
                    break;
                }
                if (isOk && downloadedLength > 0) { // the range was ignored: the whole file comes again
                    file.seek(0);
                    downloadedLength = 0;
                }
                inputStream = connection.getInputStream();

                byte[] b = new byte[10240];
                int len = 0;
                while (-1 != (len = inputStream.read(b))) {
                    file.write(b, 0, len);
                    downloadedLength += len;
                    taskInfo.setReceived(downloadedLength);
                    DownloadKeyValueProvider.getInstance().putValue(this.taskInfo.getAppId(), this.taskInfo.toEncodedString());
                    // Progress is a whole percentage: 5,120,000 of 10,240,000 bytes gives 50, and
                    // listeners are called only when the value rises.
                    int tmpProgress = (int) (downloadedLength * 100 / totalLength);
                    if (tmpProgress > percent) {
                        percent = tmpProgress;
                        notifyProgress();
                    }
                }
                // A short body or a failed move counts as a failed attempt, and the loop tries
                // again, resuming from the bytes already written.
                if (!(downloadedLength == totalLength) || !renameFile()) {
                    retryCount++;
                } else {
                    SdkLogger.logInfo("download success : " + this.taskInfo.getAppId());
                    taskInfo.setStatus(DownloadStatus.DOWNLOADED);
                    DownloadKeyValueProvider.getInstance().putValue(this.taskInfo.getAppId(), this.taskInfo.toEncodedString());
                    notifyCompleted();
                    // The finished task is removed from the shared task map before the install
                    // starts.
                    if (DownloadTasks.getTasks() != null) {
                        if (DownloadTasks.getTasks().containsKey(this.taskInfo.getAppId())) {
                            DownloadTasks.getTasks().remove(this.taskInfo.getAppId());
                        }
                    }
                    File file = new File(this.taskInfo.getFilePath());
                    if (file.exists()) {
                        ApkInstaller.install(file);
                    }
                    break;
                }
            } catch (Exception e) {
                retryCount++;
            } finally {
                IoUtil.closeQuietly(file);
                IoUtil.closeQuietly(inputStream);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Reached here only when the retries are used up; the bad-status branch has already called
        // onFailed and left with a lower count.
        if (retryCount >= 10) {
            onFailed();
        }
    }

    private void prepareFile() throws IOException {
        // Reading the content length sends the request, which is why no Range header is set on
        // this path.
        long contentLength = connection.getContentLength();
        SdkLogger.logInfo("openConnection contentLength : " + contentLength);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return; // an error answer's body is not the apk: its length must not become the size
        }
        if (contentLength > 0) {
            SpinEnvironment sdk = SpinEnvironment.Singleton;
            ensureDir(sdk.getTempDownloadPath());
            file = new RandomAccessFile(sdk.getTempDownloadPath().concat(this.taskInfo.getAppId().concat(".apk")), "rwd");
            // The file is pre-sized to the full length, and that same value is later compared with
            // downloadedLength to decide success.
            file.setLength(contentLength);
            taskInfo.setSize(contentLength);
            this.totalLength = contentLength;
            taskInfo.setDownloadTimes(1);
            DownloadKeyValueProvider.getInstance().putValue(this.taskInfo.getAppId(), this.taskInfo.toEncodedString());
        }
    }

    private boolean hasPartialFile() {
        SpinEnvironment sdk = SpinEnvironment.Singleton;
        File f = new File(sdk.getTempDownloadPath().concat(this.taskInfo.getAppId().concat(".apk")));
        return f.exists();
    }

    /**
     * Deletes any older file at the final path, creates an empty file there, then renames the
     * temporary file onto it; the result is the outcome of renameTo.
     */
    private boolean renameFile() throws IOException {
        SdkLogger.logInfo(StringBuilderUtil.builderOf("renameFile ").append(this.taskInfo.getAppId()).toString());
        SpinEnvironment sdk = SpinEnvironment.Singleton;
        ensureDir(sdk.getDownloadFilePath());
        File existFile = new File(this.taskInfo.getFilePath());
        if (existFile.exists()) {
            existFile.delete();
        }
        File f = new File(sdk.getTempDownloadPath().concat(this.taskInfo.getAppId().concat(".apk")));
        File newFile = new File(this.taskInfo.getFilePath());
        if (!newFile.exists()) {
            newFile.createNewFile();
        }
        return f.renameTo(newFile);
    }
}
