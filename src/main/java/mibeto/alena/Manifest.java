/*
 * Holds the package's custom C2D_MESSAGE permission name as a constant.
 */
package mibeto.alena;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "mibeto.alena.permission.C2D_MESSAGE";
    }
}
