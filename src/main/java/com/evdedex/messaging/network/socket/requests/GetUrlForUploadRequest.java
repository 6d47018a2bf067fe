package com.evdedex.messaging.network.socket.requests;

import com.evdedex.api.response.IOnUrlReady;
import com.evdedex.messaging.Messaging;

/**
 * Asks the media service for a signed URL to put a file at its relative path (ms.GenerateURL,
 * method PUT).
 */
public class GetUrlForUploadRequest extends GetUrlForDownloadRequest {

    public GetUrlForUploadRequest(Messaging controller, String brandId, String relativePath, IOnUrlReady onUrlReady) {
        super(controller, brandId, relativePath, onUrlReady);
    }

    /**
     * Only the method differs, and PUT here matches the PUT that UploadFileRequest sends to the
     * file host.
     */
    @Override
    protected String getMethod() {
        return "PUT";
    }
}
