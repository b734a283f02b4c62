package com.gartevex.appycouple;

/**
 * The public interface to common Android AndroidManifest.xml strings.
 */
public final class Manifest {
    /**
     * Declarations of strings for use in android:permissions.
     */
    public static final class permission {
        /**
         * Receivers registered with this permission accept broadcasts only from senders that hold
         * it.
         */
        public static final String C2D_MESSAGE = "com.gartevex.appycouple.permission.C2D_MESSAGE";
    }
}
