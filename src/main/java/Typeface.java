/**
 * A font: widths (indexOf*) and height (getLength) of its text.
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

  public abstract int indexOfString(String text);

  public abstract int getLength();

  abstract Object getHandle();
}
