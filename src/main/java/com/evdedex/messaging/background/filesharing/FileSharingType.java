package com.evdedex.messaging.background.filesharing;

/**
 * Kinds of files a message can carry.
 */
public enum FileSharingType {
    /**
     * Handed to the files table when a file row is added.
     */
    IMAGE, VOICE
}
