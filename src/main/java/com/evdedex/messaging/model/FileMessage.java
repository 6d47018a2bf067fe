/*
 * An immutable holder of a files row's id, type, preview and local path, as getFileByMessageRowId
 * builds it from the files table.
 */
package com.evdedex.messaging.model;

import com.evdedex.messaging.background.filesharing.FileSharingType;

/**
 * The file a message row carries: its files row, kind, preview and local path.
 */
public class FileMessage {

    /**
     * The files row id, which AmsFiles' update methods take to change this file.
     */
    private final long mFileRowId;
    private final FileSharingType mFileType;
    private final String mPreview;
    private final String mLocalUrl;

    public FileMessage(long fileRowId, FileSharingType fileType, String preview, String localUrl) {
        mFileRowId = fileRowId;
        mFileType = fileType;
        mPreview = preview;
        mLocalUrl = localUrl;
    }

    public long getFileRowId() {
        return mFileRowId;
    }

    public FileSharingType getFileType() {
        return mFileType;
    }

    public String getPreview() {
        return mPreview;
    }

    public String getLocalUrl() {
        return mLocalUrl;
    }
}
