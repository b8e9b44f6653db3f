/**
 * Text with an optional icon.
 */
public class Label extends Element {
  private String text;
  private Image icon;

  public Label() {
    this("");
  }

  public Label(String text) {
    this.text = text;
  }

  public Label(Image icon) {
    this("");
    this.icon = icon;
  }

  public final void setText(String t) {
    text = t;
    // setText repaints, but setIcon does not.
    repaint();
  }

  public final String getText() {
    return text;
  }

  public final void setIcon(Image i) {
    icon = i;
  }

  public final void setFocus(boolean f) {
    // Through hasFocus, the label is drawn as focused without taking screen focus.
    focusLook = f;
  }

  int getContentWidth() {
    // The icon adds its width plus a 2-pixel gap before the text; a 16-pixel icon and 40-pixel
    // text give 58.
    return (icon == null ? 0 : icon.getWidth() + 2) + getStyle().getTypeface().stringWidth(text);
  }

  int getContentHeight() {
    int h = getStyle().getTypeface().getHeight();
    // The height is the larger of the text line and the icon.
    return icon == null ? h : Math.max(h, icon.getHeight());
  }

  public void paint(Font g) {
    super.paint(g);
    int cx = contentX();
    if (icon != null) {
      g.drawImage(icon, cx, contentY());
      cx += icon.getWidth() + 2;
    }
    g.setColor(textColor());
    g.drawString(text, cx, contentY(), getStyle().getTypeface());
  }
}
