/*
 * Exposes one permission name string as a constant inside a nested class.
 */
package com.welreto.triary;

public final class Manifest {

    public static final class permission {

        public static final String MAPS_RECEIVE = "com.welreto.triary.permission.MAPS_RECEIVE";

    }

}
