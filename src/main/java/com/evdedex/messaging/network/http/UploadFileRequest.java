package com.evdedex.messaging.network.http;

import com.evdedex.api.response.model.QueryParams;
import com.evdedex.infra.ICallback;

import java.io.File;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Puts a file on the file host: PUT https://domain + relative path, signed by the query
 * parameters; the callback gets the host's answer.
 */
public class UploadFileRequest extends DownloadFileRequest {

    private final File mFile;

    public UploadFileRequest(String swiftDomain, String relativePath, QueryParams queryParams, List<String> certificates, File file,
                             ICallback<byte[], Exception> callback) {
        super(swiftDomain, relativePath, queryParams, certificates, callback);
        mFile = file;
    }

    /**
     * Only the method and the body change here, while the URL, sending and callback come from
     * DownloadFileRequest, so the callback receives the PUT reply's bytes.
     */
    @Override
    protected Request createRequest(HttpUrl url) {
        return new Request.Builder().url(url).put(RequestBody.create(MediaType.parse("application/octet-stream"), mFile)).build();
    }
}
