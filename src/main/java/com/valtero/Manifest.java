/*
 * Exposes permission name strings as compile-time constants, grouped in the nested permission
 * class for lookup by name.
 */
package com.valtero;

public final class Manifest {

    public static final class permission {
        /**
         * The name of the push permission.
         */
        public static final String C2D_MESSAGE = "com.paddypower.vegas.app.permission.C2D_MESSAGE";
        /**
         * Its prefix differs from the one C2D_MESSAGE uses.
         */
        public static final String SSO = "com.paddypower.release.permission.SSO";
    }
}
