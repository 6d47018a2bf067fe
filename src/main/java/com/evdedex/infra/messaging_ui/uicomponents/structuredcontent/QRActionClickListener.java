package com.evdedex.infra.messaging_ui.uicomponents.structuredcontent;

/**
 * Told that a quick reply was clicked (after its actions ran).
 */
public interface QRActionClickListener {
    /**
     * Called after the reply's actions ran; it carries no reply data.
     */
    void onClick();
}
