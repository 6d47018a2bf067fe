/*
 * A map place in structured content: ActionableElement reads its shared part of the JSON, then the
 * two coordinates are read as doubles. accept() passes it to the visitor's MapElement overload.
 */
package com.evdedex.messaging.structuredcontent.model.elements.basic;

import com.evdedex.messaging.structuredcontent.model.elements.ActionableElement;
import com.evdedex.messaging.structuredcontent.visitor.ElementVisitor;

import org.json.JSONObject;

/**
 * A place on a map: "la" latitude, "lo" longitude.
 */
public class MapElement extends ActionableElement {

    private final double mLatitude;
    private final double mLongitude;

    public MapElement(JSONObject json) {
        super(json);
        // optDouble gives NaN when the key is absent or not a number. A place without "la"
        // therefore has a NaN latitude, not 0.
        mLatitude = json.optDouble("la");
        mLongitude = json.optDouble("lo");
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public void accept(ElementVisitor visitor) {
        visitor.visit(this);
    }
}
