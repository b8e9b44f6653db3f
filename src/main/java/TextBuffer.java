/**
 * Typeface that holds a font handle made by the platform object and forwards each measurement to
 * that platform, passing the handle along.
 */
final class TextBuffer extends Typeface {

  private Object handle;
  /**
   * Shared instance built with the private constructor, so its handle is null.
   */
  static Typeface EMPTY = new TextBuffer(null);


  public TextBuffer(int face, int style, int size) {
    // The handle comes from the platform's createFont, and every metric below is taken from it.
    handle = AppConfig.getInstance().getPlatform().createFont(face, style, size);
  }

  private TextBuffer(Object o) {
    // The argument is ignored; it only tells this constructor apart from the public one.
    handle = null;
  }

  public final int charWidth(char c) {
    return AppConfig.getInstance().getPlatform().charWidth(handle, c);
  }

  public final int charsWidth(char[] chars, int offset, int length) {
    return AppConfig.getInstance().getPlatform().charsWidth(handle, chars, offset, length);
  }

  public final int substringWidth(String text, int from, int to) {
    return AppConfig.getInstance().getPlatform().stringWidth(handle, text.substring(0, to));
  }

  public final int stringWidth(String text) {
    return AppConfig.getInstance().getPlatform().stringWidth(handle, text);
  }

  public final int getHeight() {
    return AppConfig.getInstance().getPlatform().getHeight(handle);
  }

  final void drawChar(Font g, char ch, int x, int y) {
  }

  final void drawChars(Font g, char[] chars, int offset, int length, int x, int y) {
  }

  public final int getAscent() {
    return AppConfig.getInstance().getPlatform().getAscent(handle);
  }

  public final int getDescent() {
    return AppConfig.getInstance().getPlatform().getDescent(handle);
  }

  public final int getBaseline() {
    return AppConfig.getInstance().getPlatform().getBaseline(handle);
  }

  final Object getHandle() {
    return handle;
  }
}
