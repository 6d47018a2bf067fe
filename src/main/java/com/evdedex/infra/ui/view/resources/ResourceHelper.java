package com.evdedex.infra.ui.view.resources;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.evdedex.infra.configuration.Configuration;

/**
 * Applies the configured colours to views.
 */
public class ResourceHelper {

    public static void updateTextColor(TextView textView, int colorResId) {
        // The colour comes from Configuration for the given id.
        textView.setTextColor(Configuration.getColor(colorResId));
    }

    /**
     * A shape background keeps its shape and takes the colour; any other background is replaced.
     */
    public static void updateBackgroundSolidColor(View view, int colorResId) {
        Drawable background = view.getBackground();
        // The drawable is mutated first. Drawables loaded from the same resource share state, so
        // without it every view using that background would change colour.
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background.mutate()).setColor(Configuration.getColor(colorResId));
        } else {
            // Any other background, including none, is replaced by a plain colour.
            view.setBackgroundColor(Configuration.getColor(colorResId));
        }
    }
}
