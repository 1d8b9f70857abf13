/*
 * Exposes one permission name string as a constant, grouped under a nested permission class.
 */
package briberel.omega.plugin.system;

public final class Manifest {
    public static final class permission {
        public final static String C2D_MESSAGE = "briberel.omega.plugin.system.permission.C2D_MESSAGE";
    }
}
