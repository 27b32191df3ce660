/*
 * Holds the app's C2D_MESSAGE permission name as a compile-time constant.
 */
package com.zendavio.iquecloudclient;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.zendavio.iquecloudclient.permission.C2D_MESSAGE";
    }
}
