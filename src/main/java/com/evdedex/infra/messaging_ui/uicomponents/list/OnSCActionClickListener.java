package com.evdedex.infra.messaging_ui.uicomponents.list;

import org.json.JSONArray;

/**
 * Told of a click on a structured content element, with the element's metadata.
 */
public interface OnSCActionClickListener {
    /**
     * Called once per click, with the clicked element's metadata array.
     */
    void onClick(JSONArray metadata);
}
