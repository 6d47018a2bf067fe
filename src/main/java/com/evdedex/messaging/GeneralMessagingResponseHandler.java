/*
 * Chooses the socket response handler for a general response by matching its type string against
 * the types published by ExConversationChangeNotification and MessagingEventNotification. Each
 * handler is built around the shared Messaging controller, and an unknown type yields null after a
 * warning.
 */
package com.evdedex.messaging;

import com.evdedex.api.response.events.ExConversationChangeNotification;
import com.evdedex.api.response.events.MessagingEventNotification;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.infra.network.socket.GeneralResponseHandler;

public class GeneralMessagingResponseHandler extends GeneralResponseHandler {


    private static final String TAG = GeneralMessagingResponseHandler.class.getSimpleName();
    /**
     * Every handler built here receives this same controller.
     */
    private final Messaging mController;

    GeneralMessagingResponseHandler(Messaging controller) {
        mController = controller;
    }

    /**
     * Checks the known types in turn and returns the first match; equals is called on
     * generalResponseType, so it must not be null.
     */
    @Override
    protected BaseResponseHandler createInstance(String generalResponseType) {

        if (generalResponseType.equals(ExConversationChangeNotification.getType())) {

            LPMobileLog.d("FLOW_RESPONSES_" + TAG, "Creating general response - ExConversationChangeNotification - for message type :" + generalResponseType);
            return ExConversationChangeNotification.getResponseHandler(mController);

        } else if (generalResponseType.equals(MessagingEventNotification.Companion.getType())) {

            LPMobileLog.d("FLOW_RESPONSES_" + TAG, "Creating general response - MessagingEventNotification - for message type :" + generalResponseType);
            return MessagingEventNotification.Companion.getResponseHandler(mController);
        }

        LPMobileLog.w("FLOW_RESPONSES_" + TAG, "Couldn't find general response for message type :" + generalResponseType);
        // The caller must handle this no-handler result.
        return null;

    }
}
