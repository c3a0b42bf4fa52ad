/*
 * Holds the C2D_MESSAGE permission name, built from the package name prefix.
 */
package com.lantenor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lantenor" + ".permission.C2D_MESSAGE";
    }
}
