/**
 * A font: widths and height of its text.
 */
public abstract class Typeface {
  /**
   * Filled on the first call to getDefault and reused by every later call.
   */
  private static Typeface defaultFace;

  protected Typeface() {
  }

  /**
   * Each call builds a new TextBuffer with the given face, style and size, so callers that need a
   * shared font go through getDefault.
   */
  public static Typeface create(int face, int style, int size) {
    return new TextBuffer(face, style, size);
  }

  static Typeface getDefault() {
    if (defaultFace == null) {
      defaultFace = create(javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL);
    }
    return defaultFace;
  }

  public abstract int charWidth(char c);

  public abstract int charsWidth(char[] chars, int offset, int length);

  public abstract int stringWidth(String text);

  public abstract int getHeight();

  abstract Object getHandle();
}
