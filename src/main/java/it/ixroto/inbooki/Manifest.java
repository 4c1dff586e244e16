/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time constant.
 */
package it.ixroto.inbooki;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="it.ixroto.inbooki.permission.C2D_MESSAGE";
    }
}
