/*
 * Keeps its children and their constraint strings in two parallel Vectors that are always changed
 * together, and sizes and places the children by the layout object it holds. A BorderLayout places
 * children by the names North, South, West, East and Center. A Palette with axis 2 stacks them top
 * to bottom, and any other axis puts them side by side. A RowLayout fills a grid of cols columns.
 * The preferred-size methods and layout follow the same three cases, and paint draws each child in
 * order, through its transition while one runs.
 */
import java.util.Vector;

/**
 * A container: BorderLayout by constraint, Palette one after another, RowLayout in a grid.
 */
public class BorderPanel extends Element {
  private final Vector children = new Vector();
  private final Vector constraints = new Vector();
  private Object layout;
  private boolean rendererMode;

  public BorderPanel() {
    // The default layout is a Palette with axis 2, which stacks the children top to bottom.
    this(new Palette(2));
  }

  public BorderPanel(BorderLayout l) {
    layout = l;
  }

  public BorderPanel(Palette p) {
    layout = p;
  }

  protected String getTypeName() {
    return "Panel";
  }

  public final void setLayout(BorderLayout l) {
    layout = l;
  }

  public final void setLayout(RowLayout l) {
    layout = l;
  }

  final void setLayoutObject(Object l) {
    layout = l;
  }

  /** A panel used to draw list rows is not part of the screen's focus cycle. */
  public final void setRendererMode(boolean b) {
    rendererMode = b;
  }

  public final void addComponent(String constraint, Element e) {
    add(constraint, e);
  }

  public void add(Element e) {
    add(null, e);
  }

  public void add(String constraint, Element e) {
    // A child belongs to one panel at a time; adding it here first takes it out of the panel it
    // was in.
    if (e.parent instanceof BorderPanel) {
      ((BorderPanel) e.parent).remove(e);
    }
    children.addElement(e);
    // The constraint sits at the same index as its child. Plain add stores null, which the
    // BorderLayout lookups never match.
    constraints.addElement(constraint);
    e.parent = this;
    repaint();
  }

  public final void setContent(Element e) {
    add(e);
  }

  final void remove(Displayable e) {
    // Removes from both Vectors at the same index so they stay aligned; an element that is not a
    // child is ignored.
    int i = children.indexOf(e);
    if (i >= 0) {
      children.removeElementAt(i);
      constraints.removeElementAt(i);
      e.parent = null;
    }
  }

  public void removeAll() {
    while (children.size() > 0) {
      remove((Displayable) children.elementAt(0));
    }
    repaint();
  }

  public final Element getComponent(int i) {
    return (Element) children.elementAt(i);
  }

  public final int getComponentCount() {
    return children.size();
  }

  public final boolean contains(Element e) {
    return children.contains(e);
  }

  int getChildCount() {
    // In renderer mode the panel reports no children, which keeps its rows out of the focus cycle
    // while paint still draws them.
    return rendererMode ? 0 : children.size();
  }

  Displayable getChild(int i) {
    return (Displayable) children.elementAt(i);
  }

  /** Puts next where old is, and lets it come in with the effect. */
  public final void replace(Displayable old, Displayable next, TransitionEffect effect) {
    int i = children.indexOf(old);
    // Nothing happens when old is not a child or when old and next are the same element.
    if (i < 0 || old == next) {
      return;
    }
    if (next.parent instanceof BorderPanel) {
      ((BorderPanel) next.parent).remove(next);
      // Taking next out of a panel, possibly this one, can shift old's index, so the index is
      // looked up again.
      i = children.indexOf(old);
    }
    children.setElementAt(next, i);
    old.parent = null;
    next.parent = this;
    // onHide and onShow are only sent while the panel's screen is shown.
    if (getScreen() != null && getScreen().isShown()) {
      old.onHide();
      next.onShow();
    }
    if (effect != null) {
      effect.start(next);
    }
    repaint();
  }

  public final Dialog getDialog() {
    Screen s = getScreen();
    return s instanceof Dialog ? (Dialog) s : null;
  }

  private Displayable at(String constraint) {
    for (int i = 0; i < children.size(); i++) {
      if (constraint.equals(constraints.elementAt(i))) {
        return (Displayable) children.elementAt(i);
      }
    }
    return null;
  }

  int getContentWidth() {
    if (layout instanceof BorderLayout) {
      // The width is the widest of North, South and the West+Center+East row; a missing part
      // counts as 0.
      return Math.max(Math.max(pw(at("North")), pw(at("South"))), pw(at("West")) + pw(at("Center")) + pw(at("East")));
    }
    int w = 0;
    for (int i = 0; i < children.size(); i++) {
      int c = pw(getChild(i));
      // Side-by-side Palettes add the child widths, while stacks and grids take the widest child.
      // A RowLayout then multiplies by cols, so a widest child of 40 with 3 columns gives 120.
      w = isRow() ? w + c : Math.max(w, c);
    }
    return layout instanceof RowLayout ? w * ((RowLayout) layout).cols : w;
  }

  int getContentHeight() {
    if (layout instanceof BorderLayout) {
      // The height is North plus South plus the tallest of West, Center and East.
      return ph(at("North")) + ph(at("South")) + Math.max(ph(at("Center")), Math.max(ph(at("West")), ph(at("East"))));
    }
    int h = 0;
    int cols = layout instanceof RowLayout ? ((RowLayout) layout).cols : 1;
    for (int i = 0; i < children.size(); i += cols) {
      int row = 0;
      for (int j = i; j < i + cols && j < children.size(); j++) {
        row = Math.max(row, ph(getChild(j)));
      }
      // Side-by-side Palettes take the tallest child, and the other layouts add up the row
      // heights. Example: a RowLayout with 2 columns and child heights 10, 20 and 15 has rows of
      // 20 and 15, so 35 in all.
      h = isRow() ? Math.max(h, ph(getChild(i))) : h + row;
    }
    return h;
  }

  private boolean isRow() {
    return layout instanceof Palette && ((Palette) layout).axis != 2;
  }

  private static int pw(Displayable d) {
    return d == null ? 0 : d.getPreferredWidth();
  }

  private static int ph(Displayable d) {
    return d == null ? 0 : d.getPreferredHeight();
  }

  void layout() {
    int cx = contentX();
    int cy = contentY();
    int cw = contentWidth();
    int ch = contentHeight();
    if (layout instanceof BorderLayout) {
      Displayable n = at("North");
      Displayable s = at("South");
      Displayable w = at("West");
      Displayable e = at("East");
      Displayable c = at("Center");
      int top = ph(n);
      // North and South get their preferred heights across the full width, West and East get their
      // preferred widths in the height left over, and Center takes the rest. Example: a 100x80
      // area with North 20, South 10 and West 15 puts Center at (cx+15, cy+20), sized 85x50.
      int bottom = ph(s);
      int left = pw(w);
      int right = pw(e);
      if (n != null) {
        n.setBounds(cx, cy, cw, top);
      }
      if (s != null) {
        s.setBounds(cx, cy + ch - bottom, cw, bottom);
      }
      if (w != null) {
        w.setBounds(cx, cy + top, left, ch - top - bottom);
      }
      if (e != null) {
        e.setBounds(cx + cw - right, cy + top, right, ch - top - bottom);
      }
      if (c != null) {
        c.setBounds(cx + left, cy + top, cw - left - right, ch - top - bottom);
      }
      return;
    }
    // A Palette counts as one column. Each row is as tall as its tallest child. Side-by-side
    // children are placed left to right at their preferred width and the full height, while grid
    // cells are cw / cols wide, so cw 120 with 3 columns gives cells at 0, 40 and 80, each 40
    // wide.
    int cols = layout instanceof RowLayout ? ((RowLayout) layout).cols : 1;
    for (int i = 0; i < children.size(); i += cols) {
      int row = 0;
      for (int j = i; j < i + cols && j < children.size(); j++) {
        row = Math.max(row, ph(getChild(j)));
      }
      for (int j = i; j < i + cols && j < children.size(); j++) {
        Displayable d = getChild(j);
        if (isRow()) {
          d.setBounds(cx, cy, pw(d), ch);
          cx += pw(d);
        } else {
          d.setBounds(cx + (j - i) * cw / cols, cy, cw / cols, row);
        }
      }
      // Side-by-side Palettes stay on one line; stacks and grids move down by the row height.
      cy += isRow() ? 0 : row;
    }
  }

  public void paint(Font g) {
    super.paint(g);
    for (int i = 0; i < children.size(); i++) {
      Displayable d = getChild(i);
      TransitionEffect t = d.transition;
      // A child with a running transition is drawn through it. Otherwise any finished transition
      // is cleared and the child draws itself.
      if (t != null && t.isRunning()) {
        t.paint(g, d);
      } else {
        d.transition = null;
        d.paint(g);
      }
    }
  }
}
