/*
 * Holds custom permission names as string constants, one per permission, for use by application
 * code.
 */
package com.talrovan.Intelsys;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "nl.regentmobile.demtech.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "com.talrovan.Intelsys.permission.MAPS_RECEIVE";
  }
}
