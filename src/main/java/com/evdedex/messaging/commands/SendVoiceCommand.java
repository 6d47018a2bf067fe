/*
 * Voice variant of the image send flow. It reuses the store, upload and publish steps of
 * SendImageCommand and changes only two things: the files row type becomes VOICE and the upload
 * host becomes a URL the caller supplies.
 */
package com.evdedex.messaging.commands;

import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.background.filesharing.FileSharingType;

/**
 * Sends a recorded voice message the way SendImageCommand sends an image, to the file host at
 * serverUrl.
 */
public class SendVoiceCommand extends SendImageCommand {

    private final String mServerUrl;

    public SendVoiceCommand(Messaging controller, String brandId, String targetId, String conversationId, String agentId,
                            String localFilePath, String recordingId, MaskedMessage message, String serverUrl) {
        // The recording id fills the image's preview slot, so it is stored in the files row and
        // sent as the file's preview.
        super(controller, brandId, targetId, conversationId, agentId, localFilePath, recordingId, message);
        mServerUrl = serverUrl;
    }

    @Override
    protected FileSharingType getFileSharingType() {
        return FileSharingType.VOICE;
    }

    @Override
    protected String getFileHost() {
        return mServerUrl;
    }
}
