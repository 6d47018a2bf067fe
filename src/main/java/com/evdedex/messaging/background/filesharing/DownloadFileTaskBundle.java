package com.evdedex.messaging.background.filesharing;

import java.util.List;

/**
 * What a download task needs: the brand, the file's path on the file host and the host, the
 * files row and message row it updates, and the pins for the HTTP call.
 */
public class DownloadFileTaskBundle {

    private final String mBrandId;
    private final String mRelativePath;
    private final String mSwiftDomain;
    /**
     * Row ids of the files row and message row this download updates.
     */
    private final long mFileRowId;
    private final long mMessageRowId;
    private final RestParams mRestParams;

    public DownloadFileTaskBundle(String brandId, String relativePath, String swiftDomain, long fileRowId, long messageRowId, List<String> certificates) {
        mBrandId = brandId;
        mRelativePath = relativePath;
        mSwiftDomain = swiftDomain;
        mFileRowId = fileRowId;
        mMessageRowId = messageRowId;
        // The certificate list is kept by reference, not copied, so later changes to the caller's
        // list show through.
        mRestParams = new RestParams(certificates);
    }

    public String getBrandId() {
        return mBrandId;
    }

    public String getRelativePath() {
        return mRelativePath;
    }

    public String getSwiftDomain() {
        return mSwiftDomain;
    }

    public long getFileRowId() {
        return mFileRowId;
    }

    public long getMessageRowId() {
        return mMessageRowId;
    }

    public RestParams getRestParams() {
        return mRestParams;
    }

    public static class RestParams {
        /**
         * The field is final but the list is not; anyone holding the bundle can change its
         * contents.
         */
        public final List<String> mCertificates;

        RestParams(List<String> certificates) {
            mCertificates = certificates;
        }
    }
}
