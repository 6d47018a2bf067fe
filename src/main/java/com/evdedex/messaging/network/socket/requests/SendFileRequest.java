package com.evdedex.messaging.network.socket.requests;

import com.evdedex.api.request.message.FilePublishMessage;
import com.evdedex.api.response.model.ContentType;
import com.evdedex.messaging.Messaging;

/**
 * Sends a hosted file message. mMessage stays unset until setFileContent is called, so call it
 * before the request is sent.
 */
public class SendFileRequest extends SendMessageRequest {
    private static final String TAG = SendFileRequest.class.getSimpleName();

    /**
     * Parameters arrive as targetId, brandId, eventId, but the parent takes eventId, targetId,
     * brandId. The super call reorders them.
     */
    public SendFileRequest(Messaging controller, String targetId, String brandId, String eventId, String conversationId) {
        super(controller, eventId, targetId, brandId, conversationId);
        // Replaces the parent's text_plain default.
        setContentType(ContentType.hosted_file);
    }

	/**
	 * Sets the File content information
	 * @param pathName - File's remote path name
	 * @param name - File's name
	 * @param contentType - File's content type
	 * @param preview - File's preview
	 */
	public void setFileContent(String pathName, String name, String contentType, String preview) {
		mMessage = new FilePublishMessage(name, pathName, contentType, preview);
	}

    @Override
    protected String getRequestName() {
        return TAG;
    }

}
