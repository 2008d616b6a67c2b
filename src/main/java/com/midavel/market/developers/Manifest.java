/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.midavel.market.developers;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.midavel.market.developers.permission.C2D_MESSAGE";
    }
}
