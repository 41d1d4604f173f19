package jp.tornelia;

/**
 * Permission name constants. C2D_MESSAGE is prefixed with the app package.
 */
public final class Manifest {
  public static final class permission {
    /** Permission for receiving Google Cloud Messaging messages. */
    public static final String C2D_MESSAGE = "jp.tornelia.permission.C2D_MESSAGE";
  }
}
