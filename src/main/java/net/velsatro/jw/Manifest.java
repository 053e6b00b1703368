/*
 * Holds a cloud-to-device message permission name as a string constant.
 */
package net.velsatro.jw;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.jwbroadcasting.ui.permission.C2D_MESSAGE";
  }
}
