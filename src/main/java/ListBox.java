/*
 * Shows an ItemList as a column of fixed-height rows with one selected row. UP and DOWN move the
 * selection, and FIRE notifies a listener. Each row is drawn either as a cell from the Component
 * or as plain text. Every selection change goes through setSelectedIndex, which tells the index
 * listeners and then the change listener. Painting and focusArea both call showSelection first, so
 * the scroll offset follows the selection before rows are placed.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * A list of items with a selection; rows are drawn by its Component, or as text.
 */
public class ListBox extends Element {
  /**
   * Holds both the rows and the selected index, so this class keeps no selection of its own.
   */
  private ItemList items;
  /**
   * When this is null, rows are drawn as text and the selection as a filled bar.
   */
  private Component content;
  private boolean wrap = true;
  private boolean active = true;
  private boolean animated = true;
  private boolean scrollable = true;
  private int selectionMode;
  /**
   * Zero or less means the preferred height follows the item count, up to 8 rows.
   */
  private int visibleRows;
  /**
   * Index of the top row shown; it is reset to 0 whenever the items are replaced or reloaded.
   */
  private int first;
  private String header;
  /**
   * setListener, setCommandListener and setTreeSelectionListener all write here, so the last one
   * called wins.
   */
  private ActionListener fireListener;
  private ActionListener changeListener;
  private final Vector indexListeners = new Vector();

  public ListBox() {
    this(new ChoiceList());
  }

  public ListBox(String[] names) {
    this();
    for (int i = 0; i < names.length; i++) {
      items.add(names[i]);
    }
  }

  public ListBox(Vector v) {
    this(new ChoiceList(v));
  }

  public ListBox(ItemList items) {
    this.items = items;
    setFocusable(true);
  }

  protected String getTypeName() {
    return "ListBox";
  }

  public final ItemList getItems() {
    return items;
  }

  public final void setItems(ItemList l) {
    items = l;
    first = 0;
    repaint();
  }

  public void setContent(Component c) {
    content = c;
  }

  public final Component getContent() {
    return content;
  }

  public final void setAnimated(boolean b) {
    animated = b;
  }

  public final void setSelectionMode(int mode) {
    selectionMode = mode;
  }

  public final void setScrollable(boolean b) {
    scrollable = b;
  }

  public final void setWrap(boolean b) {
    wrap = b;
  }

  public final void setActive(boolean b) {
    active = b;
  }

  public final boolean isActive() {
    return active;
  }

  public final boolean isFocused() {
    return hasFocus();
  }

  /** A sample text whose width the list asks for. */
  public final void setHeader(String h) {
    header = h;
  }

  public final void setVisibleRows(int n) {
    visibleRows = n;
  }

  public final void addIndexListener(IndexListener l) {
    indexListeners.addElement(l);
  }

  public final void removeIndexListener(IndexListener l) {
    indexListeners.removeElement(l);
  }

  public final void setListener(ActionListener l) {
    fireListener = l;
  }

  public final void setCommandListener(ActionListener l) {
    fireListener = l;
  }

  public final void setTreeSelectionListener(ActionListener l) {
    fireListener = l;
  }

  public final void setItemListener(ActionListener l) {
    changeListener = l;
  }

  public final void setSelectionListener(ActionListener l) {
    changeListener = l;
  }

  public final void append(Object o) {
    items.add(o);
    repaint();
  }

  public final int getSelectedIndex() {
    return items.selectedIndex();
  }

  public final Object getSelectedItem() {
    int i = items.selectedIndex();
    return i < 0 || i >= items.size() ? null : items.get(i);
  }

  public final void setSelectedIndex(int index) {
    // Setting the index the list already has returns early, so no listener fires and nothing
    // repaints.
    int old = items.selectedIndex();
    if (index == old) {
      return;
    }
    items.setSelectedIndex(index);
    // Each index listener gets the old and new index before the change listener and the repaint
    // run.
    for (int i = 0; i < indexListeners.size(); i++) {
      ((IndexListener) indexListeners.elementAt(i)).onIndexChanged(old, index);
    }
    if (changeListener != null) {
      changeListener.actionPerformed(new ActionEvent(this));
    }
    repaint();
  }

  public final void reload() {
    first = 0;
    repaint();
  }

  public void releaseResources() {
    indexListeners.removeAllElements();
  }

  protected void onShow() {
  }

  protected void onHide() {
  }

  public boolean advance() {
    return false;
  }

  public boolean keyPressed(int action) {
    int n = items.size();
    int sel = items.selectedIndex();
    // FIRE is consumed only when a valid row is selected, even if no listener is set.
    if (action == Canvas.FIRE && sel >= 0 && sel < n) {
      if (fireListener != null) {
        fireListener.actionPerformed(new ActionEvent(this));
      }
      return true;
    }
    if ((action != Canvas.UP && action != Canvas.DOWN) || n == 0) {
      return false;
    }
    // With wrap on and 5 rows, DOWN from row 4 gives 5, which wraps to 0. UP with no selection
    // (-1) gives -2, which wraps to row 4.
    int next = sel + (action == Canvas.DOWN ? 1 : -1);
    if (next < 0 || next >= n) {
      if (!wrap) {
        return false;
      }
      next = next < 0 ? n - 1 : 0;
    }
    setSelectedIndex(next);
    return true;
  }

  private int rowHeight() {
    // Measures only the first row's cell, so every row is assumed to have that height.
    if (content != null && items.size() > 0) {
      Element cell = content.createCell(this, items.get(0), 0, false);
      if (cell != null) {
        return cell.getPreferredHeight();
      }
    }
    return getStyle().getTypeface().getHeight() + 2;
  }

  int getContentWidth() {
    // Without a header, the preferred width is half the screen width.
    return header == null ? AppConfig.getInstance().getScreenWidth() / 2 : getStyle().getTypeface().stringWidth(header);
  }

  int getContentHeight() {
    // For example, 3 items with 20-pixel rows and no visibleRows ask for 60 pixels. An empty list
    // still asks for one row.
    return rowHeight() * (visibleRows > 0 ? visibleRows : Math.max(1, Math.min(items.size(), 8)));
  }

  /** The text a row shows without a Component. */
  static String text(Object o) {
    if (o instanceof Hashtable) {
      Object name = ((Hashtable) o).get("name");
      return String.valueOf(name != null ? name : ((Hashtable) o).get("title"));
    }
    return String.valueOf(o);
  }

  /** Scrolls the rows so that the selected one is among them; returns how many rows are shown. */
  private int showSelection(int rh) {
    int rows = Math.max(1, contentHeight() / rh);
    int sel = items.selectedIndex();
    if (sel >= 0 && scrollable) {
      // The top row moves just enough to keep the selection in view. With 4 rows, first 0 and
      // selection 6, first becomes 3. Selecting 1 later gives max(min(3,1), -2) = 1.
      first = Math.max(Math.min(first, sel), sel - rows + 1);
    }
    return rows;
  }

  /** The selected row, when the rows scroll to it. */
  int[] focusArea() {
    int rh = rowHeight();
    showSelection(rh);
    int sel = items.selectedIndex();
    // Returns the selected row's top and height. The rows have already scrolled, so sel - first is
    // the row's place on screen.
    return sel < 0 || !scrollable ? super.focusArea() : new int[] {contentY() + (sel - first) * rh, rh};
  }

  public void paint(Font g) {
    paintBackground(g, false);
    int rh = rowHeight();
    int rows = showSelection(rh);
    int sel = items.selectedIndex();
    int cx = contentX();
    int cw = contentWidth();
    for (int i = first; i < items.size() && i < first + rows; i++) {
      int ry = contentY() + (i - first) * rh;
      boolean selected = i == sel;
      Element cell = content == null ? null : content.createCell(this, items.get(i), i, selected);
      if (selected) {
        Element back = content == null ? null : content.configureSelection(this);
        if (back != null) {
          back.setBounds(cx, ry, cw, rh);
          back.paint(g);
        } else {
          // The selection bar is drawn at full opacity when active and at 120 when not.
          g.fillRect(cx, ry, cw, rh, getStyle().selBg, active ? 255 : 120);
        }
      }
      if (cell != null) {
        cell.setBounds(cx, ry, cw, rh);
        cell.paint(g);
      } else {
        g.setColor(selected ? getStyle().selFg : getStyle().fg);
        g.drawString(text(items.get(i)), cx + 2, ry + 1, getStyle().getTypeface());
      }
    }
    if (scrollable && items.size() > rows) {
      g.setColor(getStyle().fg);
      // The bar's length is the share of rows shown, at least 4 pixels. With 80 pixels, 4 rows and
      // 10 items, the bar is 32 pixels long.
      int bar = Math.max(4, contentHeight() * rows / items.size());
      // The bar's top moves with first over the free height. In that example, first 3 gives (80 -
      // 32) * 3 / 6 = 24.
      g.fillRect(cx + cw - 2, contentY() + (contentHeight() - bar) * first / Math.max(1, items.size() - rows), 2, bar);
    }
  }
}
