/*
 * Adds a file-upload step between storing and publishing to the text send flow. onMessageStored
 * writes a files row instead of publishing, and the default mCallback then starts upload. upload
 * asks the socket for a signed upload URL, sends the file over HTTP with the brand's pinning keys,
 * and only on success calls sendMessageIfConversationOpen. Along the way the files row moves from
 * REQUESTING_URL to UPLOADING and then to COMPLETED or FAILED. mRelativePath is the state the two
 * halves share: upload writes it and createMessageRequest reads it, so the publish request is
 * built only after the upload.
 */
package com.evdedex.messaging.commands;

import android.support.annotation.NonNull;

import com.evdedex.api.response.BaseGenerateURLResponse;
import com.evdedex.api.response.IOnUrlReady;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.background.filesharing.FileSharingType;
import com.evdedex.messaging.controller.AccountsController;
import com.evdedex.messaging.model.MessagingChatMessage;
import com.evdedex.messaging.network.http.UploadFileRequest;
import com.evdedex.messaging.network.socket.requests.GetUrlForUploadRequest;
import com.evdedex.messaging.network.socket.requests.SendFileRequest;
import com.evdedex.messaging.network.socket.requests.SendMessageRequest;

import java.io.File;

/**
 * Sends a consumer's image: the FILE message and its files row are stored first, then the
 * callback hears of them and the file is put on the file host through a signed URL, then it is
 * published as a hosted file (as a text is). A failed upload marks the file FAILED and the
 * message ERROR.
 */
public class SendImageCommand extends SendMessageCommand {

    private static final String TAG = SendImageCommand.class.getSimpleName();

    /** Told when a file message and its file are stored. */
    public interface SendFileCallback {
        void onFileAddedToDB(long messageRowId, long fileRowId);
    }

    protected final String mLocalFilePath;
    protected final String mPreview;
    /**
     * Stays -1 until the message row is stored; onMessageStored sets it before adding the files
     * row, so the callback gets the real id.
     */
    protected long mMessageRowId = -1;
    /** Uploads the stored file. */
    protected SendFileCallback mCallback = new SendFileCallback() {
        @Override
        public void onFileAddedToDB(long messageRowId, long fileRowId) {
            // This is the only path that reaches upload, and publishing happens only after a
            // successful upload, so a replacement callback that skips upload leaves the message
            // unpublished by this command.
            upload(fileRowId);
        }
    };
    /**
     * Null until an upload succeeds; createMessageRequest reads it, so it must be set before the
     * message is published.
     */
    private String mRelativePath;

    /**
     * conversationId and agentId are not needed: the file goes to the target's open conversation,
     * as a text does.
     */
    public SendImageCommand(Messaging controller, String brandId, String targetId, String conversationId, String agentId,
                            String localFilePath, String preview, MaskedMessage message) {
        super(controller, brandId, targetId, message);
        mLocalFilePath = localFilePath;
        mPreview = preview;
    }

    protected FileSharingType getFileSharingType() {
        return FileSharingType.IMAGE;
    }

    /** The file host's domain. */
    protected String getFileHost() {
        return mController.mAccountsController.getServiceUrl(mBrandId, AccountsController.SWIFT_SERVICE);
    }

    @Override
    protected MessagingChatMessage.MessageType getMessageType() {
        return MessagingChatMessage.MessageType.FILE;
    }

    @Override
    protected void onMessageStored(long rowId) {
        mMessageRowId = rowId;
        // Unlike the parent, this does not publish at once: the files row is written first, and
        // the id the query returns is the new files row id passed on to mCallback.
        mController.amsFiles.addFile(rowId, getFileSharingType(), mLocalFilePath, mPreview).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Long>() {
            @Override
            public void onResult(Long fileRowId) {
                mCallback.onFileAddedToDB(mMessageRowId, fileRowId);
            }
        }).execute();
    }

    private void upload(final long fileRowId) {
        final File file = new File(mLocalFilePath);
        // The status is set before the URL request goes out, so the row reflects the wait for the
        // URL.
        mController.amsFiles.updateStatus(fileRowId, FilesTable.LoadStatus.REQUESTING_URL);
        // The upload path joins the message's event id and the local file name; for example, event
        // id e1 and /sdcard/a.png give /files/e1/a.png.
        SocketManager.getInstance().send(new GetUrlForUploadRequest(mController, mBrandId, "/files/" + mEventId + "/" + file.getName(), new IOnUrlReady() {
            @Override
            public void onUrlReady(final BaseGenerateURLResponse url) {
                mController.amsFiles.updateStatus(fileRowId, FilesTable.LoadStatus.UPLOADING);
                // The host comes from getFileHost, which subclasses override, while the path and
                // query parameters come from the signed URL reply.
                new UploadFileRequest(getFileHost(), url.relativePath, url.queryParams, mController.mAccountsController.getCertificatePinningKeys(mBrandId),
                        file, new ICallback<byte[], Exception>() {
                    @Override
                    public void onSuccess(byte[] answer) {
                        // The path must be saved before sendMessageIfConversationOpen, because
                        // createMessageRequest reads it to build the file message.
                        mRelativePath = url.relativePath;
                        mController.amsFiles.updateRelativePath(fileRowId, url.relativePath);
                        mController.amsFiles.updateStatus(fileRowId, FilesTable.LoadStatus.COMPLETED);
                        sendMessageIfConversationOpen();
                    }

                    @Override
                    public void onError(Exception exception) {
                        // An HTTP failure goes down the same path as a URL failure, so both end
                        // with the file FAILED and the message ERROR.
                        onUrlError(exception.getMessage());
                    }
                }).execute();
            }

            @Override
            public void onUrlError(String message) {
                LPMobileLog.w(TAG, "file of message " + mEventId + " not uploaded: " + message);
                mController.amsFiles.updateStatus(fileRowId, FilesTable.LoadStatus.FAILED);
                mController.amsMessages.updateMessageState(mEventId, MessagingChatMessage.MessageState.ERROR);
            }
        }));
    }

    @NonNull
    @Override
    protected SendMessageRequest createMessageRequest(Messaging controller, String brandId, String targetId, String conversationServerId, String eventIdToUse) {
        SendFileRequest request = new SendFileRequest(controller, targetId, brandId, eventIdToUse, conversationServerId);
        String name = new File(mLocalFilePath).getName();
        // The file type is the text after the last dot, upper-cased: a.jpg gives JPG. A name with
        // no dot yields the whole name, since lastIndexOf returns -1, so rec gives REC.
        request.setFileContent(mRelativePath, mMessage.getServerMessage(), name.substring(name.lastIndexOf('.') + 1).toUpperCase(), mPreview);
        return request;
    }
}
