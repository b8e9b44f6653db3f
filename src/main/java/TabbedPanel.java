/*
 * Shows tabs whose contents are in the current tab only, and exposes that tab as the one child.
 * Because of that, focus search, layout and painting see only that tab. Titles and contents sit in
 * parallel vectors that addTab fills together. A switch calls onHide on the old tab and onShow on
 * the new one, tells the listener, and refocuses the screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Tabs over a content each; left and right switch the tab.
 */
public class TabbedPanel extends Element {
  private final Vector titles = new Vector();
  private final Vector tabs = new Vector();
  /**
   * Index into both vectors; it starts at 0.
   */
  private int current;
  private IndexListener listener;

  protected String getTypeName() {
    return "Tab";
  }

  public final void setIndexListener(IndexListener l) {
    listener = l;
  }

  public final void addTab(String title, Element content) {
    titles.addElement(title);
    tabs.addElement(content);
    content.parent = this;
  }

  public final Displayable getTab(int i) {
    return (Displayable) tabs.elementAt(i);
  }

  public final int getCurrentIndex() {
    return current;
  }

  /** Shows tab i and tells the listener the previous index first, then the new one. */
  public final void setCurrentIndex(int i) {
    int previous = current;
    // Out-of-range indexes and repeats do nothing, so no callbacks fire.
    if (i == previous || i < 0 || i >= tabs.size()) {
      return;
    }
    getTab(previous).onHide();
    current = i;
    getTab(i).onShow();
    if (listener != null) {
      listener.onIndexChanged(previous, i);
    }
    Screen s = getScreen();
    if (s != null) {
      s.focusFirst();
    }
    repaint();
  }

  public final boolean isFocused() {
    return hasFocus();
  }

  public final void reload() {
    repaint();
  }

  int getChildCount() {
    return tabs.size() == 0 ? 0 : 1;
  }

  Displayable getChild(int i) {
    return getTab(current);
  }

  public boolean keyPressed(int action) {
    if (action == Canvas.LEFT || action == Canvas.RIGHT) {
      // Adding size-1 steps left without a negative remainder: with three tabs, LEFT from 0 gives
      // (0+2)%3 = 2.
      setCurrentIndex((current + (action == Canvas.RIGHT ? 1 : tabs.size() - 1)) % tabs.size());
      return true;
    }
    return false;
  }

  private int stripHeight() {
    return getStyle().getTypeface().getHeight() + 4;
  }

  int getContentHeight() {
    // The title strip plus the preferred height of the current tab only.
    return stripHeight() + (tabs.size() == 0 ? 0 : getTab(current).getPreferredHeight());
  }

  void layout() {
    if (tabs.size() > 0) {
      // The current tab fills the area below the title strip.
      getTab(current).setBounds(contentX(), contentY() + stripHeight(), contentWidth(), contentHeight() - stripHeight());
    }
  }

  public void paint(Font g) {
    super.paint(g);
    // Tabs share the width equally; max avoids dividing by zero, and each cell is drawn one pixel
    // narrower to leave a gap.
    int tw = contentWidth() / Math.max(1, tabs.size());
    for (int i = 0; i < titles.size(); i++) {
      int tx = contentX() + i * tw;
      boolean on = i == current;
      g.fillRect(tx, contentY(), tw - 1, stripHeight(), on ? getStyle().selBg : getStyle().bg, 255);
      g.setColor(on ? getStyle().selFg : getStyle().fg);
      String t = (String) titles.elementAt(i);
      g.drawString(t, tx + (tw - getStyle().getTypeface().stringWidth(t)) / 2, contentY() + 2, getStyle().getTypeface());
    }
    if (tabs.size() > 0) {
      getTab(current).paint(g);
    }
  }
}
