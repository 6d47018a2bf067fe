package ui.security.custom_views.listener;

import java.util.List;

import ui.security.custom_views.pattern.PatternLockView;

/**
 * Told about a pattern as it is drawn on a {@link PatternLockView}.
 */
public interface PatternLockViewListener {

    /**
     * The finger touched the first dot.
     */
    void onStarted();

    /**
     * A dot was added; the list holds every dot drawn so far, in order.
     */
    void onProgress(List<PatternLockView.Dot> progressPattern);

    /**
     * The finger was lifted; the list holds the finished pattern.
     */
    void onComplete(List<PatternLockView.Dot> pattern);

    /**
     * The pattern was wiped.
     */
    void onCleared();
}
