/*
 * Makes random UUID strings, used as new message event ids.
 */
package com.evdedex.infra.utils;

import java.util.UUID;

public class UniqueID {

    public static String createUniqueMessageEventId() {
        return UUID.randomUUID().toString();
    }
}
