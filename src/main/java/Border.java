/**
 * A line drawn around an element.
 */
public final class Border {
  private final int thickness;

  private Border(int thickness) {
    this.thickness = thickness;
  }

  public static Border create(int thickness) {
    return new Border(thickness);
  }

  /**
   * Draws thickness nested rectangles, each one pixel further in. A thickness of 2 on 10x10 covers
   * 10x10 at (x,y), then 8x8 at (x+1,y+1).
   */
  final void paint(Font g, int x, int y, int w, int h, int color) {
    g.setColor(color);
    for (int i = 0; i < thickness; i++) {
      g.getGraphics().drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
    }
  }
}
