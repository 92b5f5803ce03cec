/*
 * Permission name strings used by the messaging service's coarse-location checks.
 */
package com.valvizo.sismografo;

public final class Manifest {


    public static final class permission {


         public static final String ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";


        public static final String DEVICE_POWER = "android.permission.DEVICE_POWER";


    }
}
