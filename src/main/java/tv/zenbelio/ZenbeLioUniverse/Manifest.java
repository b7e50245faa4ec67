package tv.zenbelio.ZenbeLioUniverse;

/**
 * Compile-time declaration of AndroidManifest constants.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Same value as the other Manifest permission classes, so each package resolves one name.
     */
    public static final String C2D_MESSAGE = "app.bundle.identifier.permission.C2D_MESSAGE";
  }
}
