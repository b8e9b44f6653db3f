/**
 * What the device can draw: no 3D transitions here.
 */
public final class Device {
  /**
   * Both checks are constants: always false.
   */
  public static boolean supportsTransitions() {
    return false;
  }

  public static boolean is3dSupported() {
    return false;
  }
}
