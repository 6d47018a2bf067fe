package com.evdedex.messaging.background;

/**
 * Told of a download task's progress.
 */
public interface DownloadFileTaskCallback {
    void onReadyToGetUrl();

    void onDownloadFinishedSuccessfully(String localPath);

    /**
     * The failed task is passed along with its error.
     */
    void onDownloadFailed(DownloadFileTask task, Throwable error);
}
