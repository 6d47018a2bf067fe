/*
 * Downloads one shared file in two network steps: a socket request for a download URL, then an
 * HTTP fetch whose bytes a subclass writes to disk. mStatus moves from REQUESTING_URL through
 * DOWNLOADING to COMPLETED, or to FAILED on any error. Each change is written to the files table
 * when a row id is known, and each change refreshes the linked message. The callback set through
 * setCallBack hears of readiness, success and failure, and isDownloadFailed checks stop the flow
 * once a failure is recorded.
 */
package com.evdedex.messaging.background;

import com.evdedex.api.response.BaseGenerateURLResponse;
import com.evdedex.api.response.IOnUrlReady;
import com.evdedex.api.response.model.QueryParams;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.background.filesharing.DownloadFileTaskBundle;
import com.evdedex.messaging.network.http.DownloadFileRequest;
import com.evdedex.messaging.network.socket.requests.GetUrlForDownloadRequest;

public abstract class DownloadFileTask {
    private static final String TAG = "DownloadFileTask";
    private DownloadFileTaskCallback mDownloadFileTaskCallback;

    private String mRelativePath;

    /**
     * The File status
     */
    private FilesTable.LoadStatus mStatus = FilesTable.LoadStatus.NOT_STARTED;

    /**
     * The entry id in the files table
     */
    private long mFileRowId = -1;

    /**
     * Supplies the brand, relative path, swift domain, REST certificates, and file and message row
     * ids used across the steps.
     */
    protected DownloadFileTaskBundle mDownloadFileTaskParams;
    /**
     * The subclass stores the bytes and returns the local path, which is saved to the files table
     * before success is reported.
     */
    protected abstract String saveFileToDisk(byte[] file);

    /**
     * Takes the file row id from the bundle, so status writes in setStatus reach the database
     * unless the bundle gives -1.
     */
    public DownloadFileTask(DownloadFileTaskBundle downloadFileTaskParams) {
       mDownloadFileTaskParams = downloadFileTaskParams;
        mFileRowId = mDownloadFileTaskParams.getFileRowId();
    }

    public void startDownload() {
        generateUrl();
    }

    public void onConnectionAvailable() {
        LPMobileLog.d(TAG + Thread.currentThread(), "onConnectionAvailable");
        // Only a task still NOT_STARTED moves to PROCESSING and asks its callback for a URL, so
        // repeated connection events do not restart it; the callback must already be set, since it
        // is called here without a null check.
        if (mStatus == FilesTable.LoadStatus.NOT_STARTED) {
            setStatus(FilesTable.LoadStatus.PROCESSING);
            mDownloadFileTaskCallback.onReadyToGetUrl();
        }
    }

    public void setCallBack(DownloadFileTaskCallback downloadFileTaskCallback) {
        this.mDownloadFileTaskCallback = downloadFileTaskCallback;
    }

    private void generateUrl() {
        setStatus(FilesTable.LoadStatus.REQUESTING_URL);
        LPMobileLog.d(TAG + Thread.currentThread(), "generateUrlRunnable");

        SocketManager.getInstance().send(new GetUrlForDownloadRequest(MessagingFactory.getInstance().getController(), mDownloadFileTaskParams.getBrandId(), mDownloadFileTaskParams.getRelativePath(),
                new IOnUrlReady() {
                    @Override
                    public void onUrlReady(BaseGenerateURLResponse response) {
                        LPMobileLog.d(TAG + Thread.currentThread(), "URL ready!!" + response.relativePath);
                        // The returned path is stored and saved to the row before the failure
                        // check, so it is kept even if the task has already failed.
                        mRelativePath = response.relativePath;
                        MessagingFactory.getInstance().getController().amsFiles.updateRelativePath(mFileRowId, mRelativePath);

                        // A failure may have been recorded while the URL was pending, for example
                        // by onConnectionUnavailable; the task then stops instead of downloading.
                        if (isDownloadFailed()) {
                            return;
                        }

                        downloadFromSwift(response.queryParams);
                    }

                    @Override
                    public void onUrlError(String message) {
                        if (isDownloadFailed()) {
                            return;
                        }

                        onDownloadFailed(new Exception("failed to generate url." + message));
                    }
                }));


    }

    private void downloadFromSwift(QueryParams queryParams) {
        LPMobileLog.d(TAG + Thread.currentThread(), "Downloading from swift..");
        setStatus(FilesTable.LoadStatus.DOWNLOADING);

        DownloadFileRequest downloadFileRequest = new DownloadFileRequest(mDownloadFileTaskParams.getSwiftDomain(), mRelativePath, queryParams, mDownloadFileTaskParams.getRestParams().mCertificates, new ICallback<byte[], Exception>() {
            @Override
            public void onSuccess(byte[] bytes) {
                if (isDownloadFailed()) {
                    return;
                }
                LPMobileLog.d(TAG + Thread.currentThread(), "Downloading from swift succeeded! saving file");
                final String path = saveFileToDisk(bytes);

                // Success is reported only from the background result of the local-path write, so
                // the path is already in the database when listeners hear of it.
                MessagingFactory.getInstance().getController().amsFiles.updateLocalPath(mFileRowId, path)
                        .setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Void>() {
                            @Override
                            public void onResult(Void result) {
                                onDownloadSucceed(path);
                            }
                        }).execute();
            }

            @Override
            public void onError(Exception e) {
                if (isDownloadFailed()) {
                    return;
                }
                LPMobileLog.w(TAG, "failed to Download from swift " + e.getMessage());
                onDownloadFailed(e);
            }
        });

        downloadFileRequest.execute();
    }

    private void notifyChange() {
        // Refreshes the message row that shows this file, using the message and file row ids from
        // the bundle.
        MessagingFactory.getInstance().getController().amsMessages.updateFileMessageByRowId(mDownloadFileTaskParams.getMessageRowId(), mDownloadFileTaskParams.getFileRowId()).execute();
    }


    private void onDownloadSucceed(String localPath) {
        setStatus(FilesTable.LoadStatus.COMPLETED);

        if (mDownloadFileTaskCallback != null) {
            mDownloadFileTaskCallback.onDownloadFinishedSuccessfully(localPath);
        }
    }

    public void onConnectionUnavailable() {
        // Routes through onDownloadFailed, so the status becomes FAILED and any URL or download
        // result that arrives later is ignored.
        onDownloadFailed(new Exception("Failed to Download. connection unavailable"));

    }

    private void onDownloadFailed(Throwable error) {
        LPMobileLog.d(TAG, "onDownloadFailed. " + error.getMessage());
        setStatus(FilesTable.LoadStatus.FAILED);

        if (mDownloadFileTaskCallback != null) {
            mDownloadFileTaskCallback.onDownloadFailed(this, error);
        }
    }

    public void setStatus(FilesTable.LoadStatus status) {
        mStatus = status;
        LPMobileLog.d(TAG + Thread.currentThread(), "set file status: " + status + " mFileRowId = " + mFileRowId);

        // The row write needs a real id, but notifyChange runs on every status change.
        if (mFileRowId != -1) {
            MessagingFactory.getInstance().getController().amsFiles.updateStatus(mFileRowId, status);
        }

        notifyChange();
    }

    public boolean isDownloadCompleted() {
        return (mStatus == FilesTable.LoadStatus.COMPLETED);
    }

    public boolean isDownloadFailed() {
        return (mStatus == FilesTable.LoadStatus.FAILED);
    }
}
