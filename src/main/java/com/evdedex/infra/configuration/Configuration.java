/*
 * Reads dimension, color and integer resources by id through Infra's application context, so
 * Infra.init must have run. An unknown id throws Resources.NotFoundException.
 */
package com.evdedex.infra.configuration;

import android.support.v4.content.ContextCompat;

import com.evdedex.infra.Infra;

/**
 * The SDK's configurable values, read from the app's resources.
 */
public class Configuration {

    /**
     * Returns pixels, already scaled for the device's display.
     */
    public static float getDimension(int resId) {
        return Infra.instance.getApplicationContext().getResources().getDimension(resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(Infra.instance.getApplicationContext(), resId);
    }

    public static int getInteger(int resId) {
        return Infra.instance.getApplicationContext().getResources().getInteger(resId);
    }
}
