/**
 * Colours, transparency, spacing, border, typeface and background of an element. Values set by
 * the code are kept when the theme changes; the others follow the theme.
 */
public class CellStyle {
  /**
   * Bits of set, each marking a value the code set itself so that applyTheme leaves it alone.
   */
  private static final int ALPHA = 2, PADDING = 4, MARGIN = 8, FACE = 16;
  int fg = 0x000000;
  int bg = 0xffffff;
  int selFg = 0xffffff;
  int selBg = 0x3060c0;
  private byte alpha = (byte) 255;
  /**
   * Padding and margin are stored top, bottom, left, right, in the order the setters fill them.
   */
  final int[] padding = {1, 1, 2, 2};
  final int[] margin = new int[4];
  Border border;
  Image bgImage;
  private Typeface typeface;
  /**
   * One bit per entry index; -1 has every bit set, so every entry starts on.
   */
  private int enabled = -1;
  private int set;
  int version = -1;

  public final void setAlpha(int a, boolean unused) {
    alpha = (byte) a;
    set |= ALPHA;
  }

  public final void setAlpha(byte a) {
    alpha = a;
    set |= ALPHA;
  }

  public final byte getAlpha() {
    return alpha;
  }

  public final void setBgTransparency(int a, boolean unused) {
    setAlpha(a, unused);
  }

  public final void setTypeface(Typeface t) {
    typeface = t;
    set |= FACE;
  }

  public final Typeface getTypeface() {
    // With no typeface set here or taken from the theme, the default typeface is used.
    return typeface == null ? Typeface.getDefault() : typeface;
  }

  public final void setPadding(int top, int bottom, int left, int right) {
    padding[0] = top;
    padding[1] = bottom;
    padding[2] = left;
    padding[3] = right;
    set |= PADDING;
  }

  public final void setMargin(int top, int bottom, int left, int right) {
    margin[0] = top;
    margin[1] = bottom;
    margin[2] = left;
    margin[3] = right;
    set |= MARGIN;
  }

  public final void setBorder(Border b) {
    // Setting the border or background image marks no bit, and applyTheme does not change either
    // of them.
    border = b;
  }

  public final void setBackground(Image img, boolean unused) {
    bgImage = img;
  }

  public final int getBgColor() {
    return bg;
  }

  /** Turns the entry of the given index on or off. */
  public final void setEnabled(int index, boolean on) {
    // Example: starting from -1, setEnabled(3, false) clears bit value 8 and gives -9;
    // setEnabled(3, true) sets it again and gives -1.
    enabled = on ? enabled | (1 << index) : enabled & ~(1 << index);
  }

  public final void copyFrom(CellStyle o) {
    fg = o.fg;
    bg = o.bg;
    selFg = o.selFg;
    selBg = o.selBg;
    alpha = o.alpha;
    // Copies into this style's own arrays, so later changes to o's arrays do not reach this one.
    // The set bits are copied too, so values o protected stay protected here.
    System.arraycopy(o.padding, 0, padding, 0, 4);
    System.arraycopy(o.margin, 0, margin, 0, 4);
    border = o.border;
    bgImage = o.bgImage;
    typeface = o.typeface;
    enabled = o.enabled;
    set = o.set;
  }

  /** Takes the theme's values for everything the code has not set itself. */
  final void applyTheme(CellStyle t) {
    // The colours always follow the theme, since no set bit guards them.
    fg = t.fg;
    bg = t.bg;
    selFg = t.selFg;
    selBg = t.selBg;
    if ((set & ALPHA) == 0) {
      alpha = t.alpha;
    }
    if ((set & PADDING) == 0) {
      System.arraycopy(t.padding, 0, padding, 0, 4);
    }
    if ((set & MARGIN) == 0) {
      System.arraycopy(t.margin, 0, margin, 0, 4);
    }
    if ((set & FACE) == 0) {
      typeface = t.typeface;
    }
    // Records the StyleManager version this theme was applied at.
    version = StyleManager.version;
  }
}
