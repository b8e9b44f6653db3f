/**
 * The device's fonts behind the typefaces: a handle is an lcdui Font.
 */
public final class Platform {
  public final Object createFont(int face, int style, int size) {
    return javax.microedition.lcdui.Font.getFont(face, style, size);
  }

  /**
   * A null handle stands for the device's default font, so every measuring method below works
   * without a font.
   */
  private static javax.microedition.lcdui.Font font(Object handle) {
    return handle == null ? javax.microedition.lcdui.Font.getDefaultFont() : (javax.microedition.lcdui.Font) handle;
  }

  public final int charWidth(Object handle, char c) {
    return font(handle).charWidth(c);
  }

  public final int charsWidth(Object handle, char[] chars, int offset, int length) {
    return font(handle).charsWidth(chars, offset, length);
  }

  public final int stringWidth(Object handle, String text) {
    return font(handle).stringWidth(text);
  }

  public final int getHeight(Object handle) {
    return font(handle).getHeight();
  }

  /**
   * Ascent and baseline both return the font's baseline position from its top.
   */
  public final int getAscent(Object handle) {
    return font(handle).getBaselinePosition();
  }

  /**
   * Descent is whatever lies below the baseline, that is the height minus the baseline position.
   */
  public final int getDescent(Object handle) {
    return font(handle).getHeight() - font(handle).getBaselinePosition();
  }

  public final int getBaseline(Object handle) {
    return font(handle).getBaselinePosition();
  }
}
