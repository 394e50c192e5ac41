/*
 * Holds the package-scoped C2D_MESSAGE permission name as a constant.
 */
package co.fenlero.passenger;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "co.fenlero.passenger.permission.C2D_MESSAGE";
  }
}
