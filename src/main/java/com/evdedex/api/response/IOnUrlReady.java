package com.evdedex.api.response;

/**
 * Told when the media service gave a file's URL, or why it did not.
 */
public interface IOnUrlReady {
    void onUrlReady(BaseGenerateURLResponse message);

    /**
     * Called instead of onUrlReady when no URL came back, with the reason as text.
     */
    void onUrlError(String message);
}
