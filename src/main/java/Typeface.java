/**
 * A font: widths (indexOf*), height (getLength) and baseline of its text.
 */
public abstract class Typeface {
  private static Typeface defaultFace;

  protected Typeface() {
  }

  public static Typeface create(int face, int style, int size) {
    return new TextBuffer(face, style, size);
  }

  static Typeface getDefault() {
    if (defaultFace == null) {
      defaultFace = create(0, 0, 8);
    }
    return defaultFace;
  }

  public abstract int indexOf(char c);

  public abstract int indexOf(char[] chars, int offset, int length);

  public abstract int indexOfPrefix(String text, int from, int to);

  public abstract int indexOfString(String text);

  public abstract int getLength();

  abstract void drawChar(Font font, char ch, int x, int y);

  abstract void drawChars(Font font, char[] chars, int offset, int length, int x, int y);

  public abstract int getAscent();

  public abstract int getDescent();

  public abstract int getBaseline();

  abstract Object getHandle();
}
