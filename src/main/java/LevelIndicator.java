/**
 * A bar filled to a level of 0 to 100.
 */
final class LevelIndicator extends Element {
  private byte level;

  final void setLevel(byte level) {
    this.level = level;
    repaint();
  }

  int getContentWidth() {
    return 30;
  }

  public void paint(Font g) {
    super.paint(g);
    g.setColor(textColor());
    g.getGraphics().drawRect(contentX(), contentY(), contentWidth() - 1, contentHeight() - 1);
    // The level is clamped to 0..100, so a level of 50 over a 30-pixel content width fills 15
    // pixels.
    g.fillRect(contentX(), contentY(), contentWidth() * Math.max(0, Math.min(100, level)) / 100, contentHeight());
  }
}
