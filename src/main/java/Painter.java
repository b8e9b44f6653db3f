/**
 * Draws the widgets whose look the theme does not give as plain styles.
 */
public final class Painter {
  public final void paintCheckBox(Font g, CheckBox cb) {
    int h = cb.getStyle().getTypeface().getHeight();
    int bx = cb.contentX();
    int by = cb.contentY();
    // The box is a square two pixels smaller than the text height.
    int box = h - 2;
    g.setColor(cb.textColor());
    g.getGraphics().drawRect(bx, by + 1, box - 1, box - 1);
    if (cb.isChecked()) {
      // The check mark is two lines: one from the box's left middle down to near its bottom, the
      // other from there up to near its top right.
      g.getGraphics().drawLine(bx + 2, by + box / 2, bx + box / 2 - 1, by + box - 2);
      g.getGraphics().drawLine(bx + box / 2 - 1, by + box - 2, bx + box - 3, by + 3);
    }
    g.drawString(cb.getText(), bx + box + 4, by, cb.getStyle().getTypeface());
  }

  /**
   * Each call builds a new Renderer for the given check box.
   */
  public final Renderer createCheckBoxRenderer(CheckBox cb) {
    return new Renderer(cb);
  }
}
