/**
 * The base of everything drawn by the toolkit: bounds, parent, style, focus and keys.
 */
public abstract class Displayable {
  /**
   * Set by containers; getScreen follows these links up to the enclosing Screen.
   */
  Displayable parent;
  int x;
  int y;
  int width;
  int height;
  private CellStyle style;
  private boolean focusable;
  /**
   * Makes hasFocus true without screen focus, so a row can be drawn as selected.
   */
  boolean focusLook;
  TransitionEffect transition;

  public final Displayable getParent() {
    return parent;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public void setWidth(int w) {
    width = w;
  }

  public void setHeight(int h) {
    height = h;
  }

  /**
   * Layout runs after every bounds change, so subclasses place their children from the new size.
   */
  final void setBounds(int x, int y, int w, int h) {
    this.x = x;
    this.y = y;
    width = w;
    height = h;
    layout();
  }

  /** The top and height of the part that the screen keeps in view while this has the focus. */
  int[] focusArea() {
    return new int[] {y, height};
  }

  /** Places the children inside the bounds. */
  void layout() {
  }

  protected String getTypeName() {
    return "Label";
  }

  /**
   * Creates the style lazily and applies the theme for this type name again whenever
   * StyleManager's version has changed, so a theme change reaches each element at its next
   * getStyle.
   */
  public CellStyle getStyle() {
    if (style == null) {
      style = new CellStyle();
    }
    if (style.version != StyleManager.version) {
      style.applyTheme(StyleManager.getInstance().getStyle(getTypeName()));
    }
    return style;
  }

  public void refreshStyles() {
    // Forces the theme to be applied again at the next getStyle, here and in each child down the
    // tree.
    getStyle().version = -1;
    for (int i = 0; i < getChildCount(); i++) {
      getChild(i).refreshStyles();
    }
  }

  int getChildCount() {
    return 0;
  }

  Displayable getChild(int i) {
    return null;
  }

  public int getPreferredWidth() {
    CellStyle s = getStyle();
    // Indices 2 and 3 of padding and margin are the horizontal sides and 0 and 1 the vertical
    // ones, as in paintBackground and the content helpers.
    return getContentWidth() + s.padding[2] + s.padding[3] + s.margin[2] + s.margin[3];
  }

  public int getPreferredHeight() {
    CellStyle s = getStyle();
    return getContentHeight() + s.padding[0] + s.padding[1] + s.margin[0] + s.margin[1];
  }

  int getContentWidth() {
    return 0;
  }

  int getContentHeight() {
    return getStyle().getTypeface().getHeight();
  }

  public void setFocusable(boolean f) {
    focusable = f;
  }

  public boolean isFocusable() {
    return focusable;
  }

  public boolean hasFocus() {
    Screen s = getScreen();
    // True when focusLook marks this element, or when the enclosing screen's focused element is
    // this one.
    return focusLook || (s != null && s.focused == this);
  }

  public Screen getScreen() {
    Displayable d = this;
    while (d != null && !(d instanceof Screen)) {
      d = d.parent;
    }
    return (Screen) d;
  }

  public void repaint() {
    // Skipped while a paint is in progress, so repaint calls made from paint code don't queue
    // another paint.
    if (!AppConfig.getInstance().painting) {
      AppConfig.getInstance().repaint();
    }
  }

  /** Game action: 1 up, 6 down, 2 left, 5 right, 8 fire; true when used. */
  public boolean keyPressed(int action) {
    return false;
  }

  protected void onShow() {
    for (int i = 0; i < getChildCount(); i++) {
      getChild(i).onShow();
    }
  }

  protected void onHide() {
    for (int i = 0; i < getChildCount(); i++) {
      getChild(i).onHide();
    }
  }

  /** Draws the background and border; subclasses draw their content after it. */
  public void paint(Font g) {
    paintBackground(g, hasFocus());
  }

  final void paintBackground(Font g, boolean focus) {
    CellStyle s = getStyle();
    int bx = x + s.margin[2];
    int by = y + s.margin[0];
    int bw = width - s.margin[2] - s.margin[3];
    int bh = height - s.margin[0] - s.margin[1];
    if (s.bgImage != null) {
      g.drawImage(s.bgImage, bx, by);
    } else if (focus) {
      // A focused background uses selBg, and an alpha of 0 there means fully opaque; an unfocused
      // background with alpha 0 draws nothing.
      g.fillRect(bx, by, bw, bh, s.selBg, (s.getAlpha() & 0xff) == 0 ? 255 : s.getAlpha() & 0xff);
    } else if ((s.getAlpha() & 0xff) != 0) {
      g.fillRect(bx, by, bw, bh, s.bg, s.getAlpha() & 0xff);
    }
    if (s.border != null) {
      s.border.paint(g, bx, by, bw, bh, s.fg);
    }
  }

  final int contentX() {
    return x + getStyle().margin[2] + getStyle().padding[2];
  }

  final int contentY() {
    return y + getStyle().margin[0] + getStyle().padding[0];
  }

  final int contentWidth() {
    CellStyle s = getStyle();
    // Example: a width of 100 with margins of 2 and 2 and padding of 4 and 4 leaves 88 for
    // content.
    return width - s.margin[2] - s.margin[3] - s.padding[2] - s.padding[3];
  }

  final int contentHeight() {
    CellStyle s = getStyle();
    return height - s.margin[0] - s.margin[1] - s.padding[0] - s.padding[1];
  }

  final int textColor() {
    return hasFocus() ? getStyle().selFg : getStyle().fg;
  }
}
