/*
 * Holds one permission-name string constant inside a nested permission class.
 */
package de.norrebex.joinr;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="de.norrebex.joinr.permission.C2D_MESSAGE";
    }
}
