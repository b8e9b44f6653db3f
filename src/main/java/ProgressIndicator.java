/**
 * Shows that work goes on: its icon with a row of dots that grows.
 */
public class ProgressIndicator extends Element {
  private final Image icon;
  private int step;
  /**
   * Time of the last step, in milliseconds since the epoch; it starts at 0, so the first advance
   * always steps.
   */
  private long last;

  public ProgressIndicator(Image icon) {
    this.icon = icon;
  }

  int getContentHeight() {
    return Math.max(icon.getHeight(), super.getContentHeight());
  }

  public boolean advance() {
    // Steps at most once every 300 ms. Returning false tells the caller nothing changed.
    if (System.currentTimeMillis() - last < 300) {
      return false;
    }
    last = System.currentTimeMillis();
    step = (step + 1) % 4;
    return true;
  }

  public void paint(Font g) {
    super.paint(g);
    g.drawImage(icon, contentX(), contentY());
    g.setColor(textColor());
    // Draws step dots, from 0 to 3, to the right of the icon; with step 0 the string is empty.
    g.drawString("....".substring(0, step), contentX() + icon.getWidth() + 4, contentY(), getStyle().getTypeface());
  }
}
