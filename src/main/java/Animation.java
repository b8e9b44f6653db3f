/**
 * Slide and fade effects.
 */
public final class Animation {
  /**
   * Gives the same effect as createSlide with the same arguments.
   */
  public static TransitionEffect create(int direction, boolean in, int duration, boolean unused) {
    return createSlide(direction, in, duration, unused);
  }

  public static TransitionEffect createSlide(int direction, boolean in, int duration, boolean unused) {
    return new TransitionEffect(TransitionEffect.SLIDE, direction, in, duration);
  }

  /**
   * A fade has no direction, so it is built with direction 0 and always as coming in.
   */
  public static TransitionEffect createFade(int duration) {
    return new TransitionEffect(TransitionEffect.FADE, 0, true, duration);
  }
}
