/*
 * Holds a link action's uri and, on click, starts a VIEW intent for it from the given context.
 */
package com.evdedex.messaging.structuredcontent.model.actions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens its uri in the app that views it.
 */
public class LinkAction extends BaseAction {

    private final String mUri;

    public LinkAction(String uri) {
        mUri = uri;
    }

    @Override
    public OnActionClickListener getOnClickListener(final Context context, String brandId) {
        return new OnActionClickListener() {
            @Override
            public void onClick() {
                // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the viewer; the uri is
                // parsed only at click time.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        };
    }
}
