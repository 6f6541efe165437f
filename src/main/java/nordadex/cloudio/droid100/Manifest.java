/*
 * Declares the C2D_MESSAGE permission name as a compile-time string constant.
 */
package nordadex.cloudio.droid100;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "nordadex.cloudio.droid100.permission.C2D_MESSAGE";
    }
}
