package com.evdedex.infra.messaging_ui.uicomponents;

import android.support.v4.content.CursorLoader;

/**
 * Factory for cursor loaders of type E.
 */
public interface CursorLoaderFactory<E extends CursorLoader> {

    /**
     * Returns back the specific E loader instance.
     */
    E create();

    /**
     * Brand and target identifiers associated with this factory.
     */
    String getBrandId();

    String getTargetId();

}
