/**
 * The 3D effects; this device has no 3D (Device.is3dSupported() is false), so each is drawn as
 * the nearest plain slide or fade.
 */
public final class Transition {
  public static TransitionEffect create(int duration, boolean in) {
    return Animation.createSlide(1, in, duration, false);
  }

  /**
   * The in flag goes in as the fourth argument; this slide always comes in.
   */
  public static TransitionEffect createSwingIn(int duration, boolean in) {
    return Animation.createSlide(1, true, duration, in);
  }

  public static TransitionEffect createCube(int duration, boolean in) {
    // Same slide kind as create, but first argument 0 and the in flag inverted.
    return Animation.createSlide(0, !in, duration, false);
  }

  public static TransitionEffect createRotation(int duration, boolean in) {
    // A fade stands in for the rotation; in is ignored.
    return Animation.createFade(duration);
  }

  public static TransitionEffect createFlyIn(int duration) {
    return Animation.createSlide(1, true, duration, false);
  }
}
