/*
 * Keeps link preview content per URL in one lazily created, process-wide LruCache that drops the
 * least recently used entry beyond 10.
 */
package com.evdedex.infra.utils;

import android.util.LruCache;

import com.evdedex.infra.log.LPMobileLog;

public class LinkPreviewLruCache {

    public static final String TAG = "LinkPreviewLruCache";
    
    /**
     * Counted in entries, since the cache does not override sizeOf.
     */
    public static final int DEFAULT_NUM_OF_OBJECTS = 10;

    private static LinkPreviewLruCache INSTANCE;

    private LruCache<String, SourceContent> mLruCache;

    private LinkPreviewLruCache(int defaultNumOfObjects) {
        mLruCache = new LruCache<>(defaultNumOfObjects);
    }

    public static LinkPreviewLruCache getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LinkPreviewLruCache(LinkPreviewLruCache.DEFAULT_NUM_OF_OBJECTS);
        }
        return INSTANCE;
    }

    /**
     * Puts only when the URL is missing, so an existing entry is kept; the lookup also marks that
     * entry recently used.
     */
    public void addSourceContentToCache(String url, SourceContent sourceContent) {
        SourceContent content = getSourceContentFromCache(url);

        if (content == null) {
            LPMobileLog.d(TAG, "cache -- : ADD Key: " + url + " in total: " + mLruCache.size());
            mLruCache.put(url, sourceContent);

        }
    }

    /**
     * Returns null for an unknown URL.
     */
    public SourceContent getSourceContentFromCache(String url) {
        SourceContent sourceContent = mLruCache.get(url);

        if (sourceContent != null) {
            LPMobileLog.d(TAG, "cache -- : GET found: " + url + " hit count: " + mLruCache.hitCount());
        }

        return mLruCache.get(url);
    }
}
