/*
 * Callback for reporting a tapped shared file with its type, URLs, duration and size.
 */
package com.evdedex.infra.messaging_ui.view.adapter;

import com.evdedex.messaging.background.filesharing.FileSharingType;

public interface MessagingAdapterListener {
    void onFileClicked(FileSharingType fileSharingType, String fileUrl, String thumbnailUrl,  long duration, long fileSize);
}
