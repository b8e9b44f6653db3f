/**
 * Brings an element in or out: a slide across (direction 0) or down (direction 1), or a fade.
 */
public final class TransitionEffect {
  static final int SLIDE = 0, FADE = 1;
  private final int kind;
  private final int direction;
  private final boolean in;
  private final int duration;
  private Tweener tween;

  TransitionEffect(int kind, int direction, boolean in, int duration) {
    this.kind = kind;
    this.direction = direction;
    this.in = in;
    this.duration = duration;
  }

  /** Starts the effect on the target, which is then drawn through it until it ends. */
  final void start(Displayable target) {
    // The value runs in thousandths: 1000 down to 0 when coming in, 0 up to 1000 when going out.
    tween = Tweener.easeInOut(in ? 1000 : 0, in ? 0 : 1000, duration);
    tween.start();
    target.transition = this;
    // Keeps the display animating for the effect's whole duration.
    AppConfig.getInstance().animateFor(duration);
  }

  final boolean isRunning() {
    return tween != null && !tween.isFinished();
  }

  final void paint(Font g, Displayable d) {
    int v = tween.getValue();
    // Any kind other than SLIDE is drawn as a fade.
    if (kind == SLIDE) {
      // Offset is v thousandths of the size; width 200 at v 500 gives 100 px.
      int dx = direction == 0 ? v * Math.max(d.width, 1) / 1000 : 0;
      int dy = direction == 0 ? 0 : v * Math.max(d.height, 1) / 1000;
      g.getGraphics().translate(dx, dy);
      d.paint(g);
      g.getGraphics().translate(-dx, -dy);
      return;
    }
    // A fade needs a non-empty off-screen image.
    if (d.width <= 0 || d.height <= 0) {
      return;
    }
    Image off = Image.create(d.width, d.height, 0);
    Font og = off.getGraphics();
    // Shifted so the element lands at 0,0 of the off-screen image.
    og.getGraphics().translate(-d.x, -d.y);
    d.paint(og);
    int[] rgb = off.getRgb();
    // Alpha goes from 255 at v=0 to 0 at v=1000; v 500 gives 128.
    int a = 255 - v * 255 / 1000;
    for (int i = 0; i < rgb.length; i++) {
      // Every pixel gets the same alpha, whatever it had before.
      rgb[i] = (a << 24) | (rgb[i] & 0xffffff);
    }
    // processAlpha true makes drawRGB blend with the new alpha.
    g.getGraphics().drawRGB(rgb, 0, d.width, d.x, d.y, d.width, d.height, true);
  }
}
