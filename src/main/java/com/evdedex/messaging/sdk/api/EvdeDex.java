package com.evdedex.messaging.sdk.api;

import android.app.Activity;
import android.content.Context;

import com.evdedex.api.EvdeDexCallback;
import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.InitEvdeDexProperties;
import com.evdedex.infra.LPAuthenticationParams;
import com.evdedex.messaging.sdk.api.callbacks.LogoutEvdeDexCallback;

/**
 * The chat SDK's public front: start, conversation screen, callback and logout.
 */
public class EvdeDex {

    private static final String MESSAGING_CORE_ISSUE = "Chat SDK messaging core and the conversation screen";

    private static EvdeDexCallback sCallback;

    public static void initialize(Context context, InitEvdeDexProperties initProperties) {
        throw new UnsupportedOperationException("not yet");
    }

    public static void showConversation(Activity activity, LPAuthenticationParams authenticationParams, ConversationViewParams conversationViewParams) {
        throw new UnsupportedOperationException(MESSAGING_CORE_ISSUE);
    }

    public static void reconnect(LPAuthenticationParams authenticationParams) {
        throw new UnsupportedOperationException(MESSAGING_CORE_ISSUE);
    }

    public static void setCallback(EvdeDexCallback callback) {
        sCallback = callback;
    }

    public static void logOut(Context context, String brandId, String appId, LogoutEvdeDexCallback logoutCallback) {
        throw new UnsupportedOperationException("not yet");
    }
}
