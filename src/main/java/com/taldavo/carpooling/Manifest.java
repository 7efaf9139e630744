/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.taldavo.carpooling;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="com.taldavo.carpooling.permission.C2D_MESSAGE";
    }
}
