/*
 * Builds a full-screen window and routes the keypad through it. paintScreen draws a title bar at
 * the top, then the body. The body is clipped to the space above the banner and the soft-key bar,
 * and scrolled by scrollY so that the focused element stays in view. handleKey sends keys to the
 * open command menu if there is one. Otherwise it handles the soft keys, or passes the key up the
 * parent chain from the focused element. Unused UP or DOWN keys move focus through the screen's
 * focusable elements in tree order. The fields focused, scrollY and menu carry this state between
 * key presses and repaints.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * A window: title bar, a body of elements, a banner and the soft keys; the left soft key opens
 * the menu of its commands, the right one runs its back command.
 */
public class Screen extends BorderPanel {
  private String title;
  /**
   * addCommand keeps this list free of null and repeats; its order is the order of the menu rows.
   */
  private final Vector commands = new Vector();
  private Command back;
  private ActionListener listener;
  private boolean busy;
  private Image banner;
  /**
   * Set only while the command menu is open; handleKey then sends every key here, and paintScreen
   * draws it over the body.
   */
  private ListBox menu;
  private TransitionEffect menuOut;
  /**
   * Body scroll offset in pixels; paintScreen clamps it on every paint.
   */
  private int scrollY;
  /**
   * May point to an element that has since left this screen; revalidate and handleKey check
   * getScreen and refocus.
   */
  Displayable focused;

  public Screen(String title) {
    super(new Palette(2));
    this.title = title;
  }

  protected String getTypeName() {
    return "Screen";
  }

  public final String getTitle() {
    return title;
  }

  public final void setTitle(String t) {
    title = t;
    repaint();
  }

  public final void setPalette(Palette p) {
    setLayoutObject(p);
  }

  public final void setBody(BorderLayout l) {
    setLayout(l);
  }

  public final void addComponent(Element e) {
    add(e);
  }

  public final void addCommand(Command c) {
    if (c != null && !commands.contains(c)) {
      commands.addElement(c);
      repaint();
    }
  }

  public final void insert(Command c, int index) {
    // An index past the end appends: with three commands, index 10 inserts at 3. A negative index
    // makes insertElementAt throw.
    commands.insertElementAt(c, Math.min(index, commands.size()));
  }

  public final int size() {
    return commands.size();
  }

  public final int getCommandCount() {
    return commands.size();
  }

  public final Command getCommand(int i) {
    return (Command) commands.elementAt(i);
  }

  public final void clearCommands() {
    commands.removeAllElements();
  }

  public final void setBackCommand(Command c) {
    back = c;
  }

  public final void setCommandListener(ActionListener l) {
    listener = l;
  }

  public final void setBusy(boolean b) {
    busy = b;
    repaint();
  }

  /** An ad banner drawn above the soft keys. */
  public final void setBanner(Image img) {
    banner = img;
    repaint();
  }

  public void show() {
    AppConfig.getInstance().show(this);
  }

  final boolean isShown() {
    // Walks from the top screen down through each dialog's previous screen, so a screen under open
    // dialogs still counts as shown.
    for (Screen s = AppConfig.getInstance().getCurrentScreen(); s != null; s = s instanceof Dialog ? ((Dialog) s).previous : null) {
      if (s == this) {
        return true;
      }
    }
    return false;
  }

  public void refresh() {
    revalidate();
  }

  public final void refreshTheme() {
    refreshStyles();
    repaint();
  }

  public final void revalidate() {
    if (focused != null && focused.getScreen() != this) {
      focusFirst();
    }
    repaint();
  }

  public void releaseResources() {
    banner = null;
    menu = null;
  }

  public final Image getBanner() {
    return banner;
  }

  /** Acts as if the user chose the command. */
  public final void select(Command c) {
    fire(c);
  }

  /** Called when the screen is on top again. */
  protected void restoreFocus() {
  }

  final void focusFirst() {
    // Focuses the first focusable element in depth-first order, or nothing if the tree has none.
    Vector f = focusables(this, new Vector());
    focused = f.size() > 0 ? (Displayable) f.elementAt(0) : null;
  }

  /**
   * Pre-order walk: a parent is added before its children, which gives the UP/DOWN focus order.
   */
  private static Vector focusables(Displayable d, Vector out) {
    if (d.isFocusable()) {
      out.addElement(d);
    }
    for (int i = 0; i < d.getChildCount(); i++) {
      focusables(d.getChild(i), out);
    }
    return out;
  }

  /** Runs the command, then hands it to the screen's listener. */
  void fire(Command c) {
    // The same event goes first to the command itself and then to the screen listener.
    ActionEvent e = new ActionEvent(c);
    c.actionPerformed(e);
    if (listener != null) {
      listener.actionPerformed(e);
    }
  }

  String leftLabel() {
    return commands.size() > 0 ? "Menu" : "";
  }

  String rightLabel() {
    return back == null ? "" : back.getLabel();
  }

  void leftSoft() {
    if (commands.size() > 0) {
      // Rebuilt on each open so it lists the current commands; fx[0] is the entry effect and fx[1]
      // the exit effect.
      menu = new ListBox();
      for (int i = 0; i < commands.size(); i++) {
        menu.append(commands.elementAt(i));
      }
      menu.parent = this;
      TransitionEffect[] fx = SettingsScreen.getTransitionEffects();
      menuOut = fx[1];
      if (fx[0] != null) {
        fx[0].start(menu);
      }
    }
  }

  void rightSoft() {
    if (back != null) {
      fire(back);
    }
  }

  private void closeMenu() {
    if (menuOut != null) {
      AppConfig.getInstance().leave(menu, menuOut);
    }
    menu = null;
  }

  public void handleKey(int keyCode) {
    int action = AppConfig.getInstance().getAction(keyCode);
    if (menu != null) {
      // Kept locally because closeMenu clears the field before the selected command is read.
      ListBox m = menu;
      if (keyCode == AppConfig.SOFT_LEFT || action == Canvas.FIRE) {
        closeMenu();
        fire((Command) m.getSelectedItem());
      } else if (keyCode == AppConfig.SOFT_RIGHT) {
        closeMenu();
      } else {
        m.keyPressed(action);
      }
    } else if (keyCode == AppConfig.SOFT_LEFT) {
      leftSoft();
    } else if (keyCode == AppConfig.SOFT_RIGHT) {
      rightSoft();
    } else {
      if (focused == null || focused.getScreen() != this) {
        focusFirst();
      }
      // The key goes from the focused element through its parents, stopping before the screen; the
      // first element that returns true consumes it.
      for (Displayable d = focused; d != null && d != this; d = d.parent) {
        if (d.keyPressed(action)) {
          repaint();
          return;
        }
      }
      if (action == Canvas.UP || action == Canvas.DOWN) {
        Vector f = focusables(this, new Vector());
        // Steps one place in tree order and stays put at either end. For example, UP on index 0
        // gives -1, which is ignored.
        int i = f.indexOf(focused) + (action == Canvas.DOWN ? 1 : -1);
        if (i >= 0 && i < f.size()) {
          focused = (Displayable) f.elementAt(i);
        }
      }
    }
    repaint();
  }

  /** The window's x, y, width and height. */
  int[] area() {
    AppConfig app = AppConfig.getInstance();
    // The soft-key bar at the bottom is excluded; the title bar and the soft-key bar share the
    // height from barHeight.
    return new int[] {0, 0, app.getScreenWidth(), app.getScreenHeight() - barHeight()};
  }

  final int barHeight() {
    return getStyle().getTypeface().getHeight() + 4;
  }

  final void paintScreen(Font g) {
    int[] a = area();
    int th = barHeight();
    int bh = banner == null || this instanceof Dialog ? 0 : banner.getHeight();
    int bodyTop = a[1] + th;
    int bodyH = a[3] - th - bh;
    // The body is at least as tall as the visible area, and taller when its preferred height needs
    // scrolling.
    setBounds(a[0], bodyTop, a[2], Math.max(bodyH, getPreferredHeight()));
    if (focused != null && focused.getScreen() == this) {
      int[] f = focused.focusArea();
      // Scrolls just enough to show the focus area (top f[0], height f[1]). With bodyTop 20, bodyH
      // 100 and focus at 150 with height 30, scrollY goes from 0 to 60.
      scrollY = Math.max(Math.min(scrollY, f[0] - bodyTop), f[0] + f[1] - bodyTop - bodyH);
    }
    // Limits scrolling to between 0 and the amount by which the body overflows.
    scrollY = Math.max(0, Math.min(scrollY, height - bodyH));
    javax.microedition.lcdui.Graphics gr = g.getGraphics();
    gr.setClip(a[0], bodyTop, a[2], bodyH);
    gr.translate(0, -scrollY);
    g.fillRect(a[0], bodyTop, a[2], height, getStyle().bg, 255);
    if (transition != null && transition.isRunning()) {
      transition.paint(g, this);
    } else {
      paint(g);
    }
    // The shift is undone before the bars are drawn, so the title and the soft keys stay fixed.
    gr.translate(0, scrollY);
    int sw = AppConfig.getInstance().getScreenWidth();
    int sh = AppConfig.getInstance().getScreenHeight();
    gr.setClip(0, 0, sw, sh);
    CellStyle ts = StyleManager.getInstance().getStyle("Title");
    g.fillRect(a[0], a[1], a[2], th, ts.bg, 255);
    g.setColor(ts.fg);
    g.drawString(busy ? title + " ..." : title, a[0] + 3, a[1] + 2, getStyle().getTypeface());
    if (bh > 0) {
      g.drawImage(banner, (sw - banner.getWidth()) / 2, a[1] + a[3] - bh);
    }
    CellStyle ss = StyleManager.getInstance().getStyle("SoftButton");
    int sy = sh - barHeight();
    g.fillRect(0, sy, sw, barHeight(), ss.bg, 255);
    g.setColor(ss.fg);
    g.drawString(leftLabel(), ss.padding[2], sy + 2, getStyle().getTypeface());
    String r = rightLabel();
    g.drawString(r, sw - ss.padding[3] - getStyle().getTypeface().stringWidth(r), sy + 2, getStyle().getTypeface());
    if (menu != null) {
      // The menu is capped to the space between the bars, sits on the soft-key bar and takes two
      // thirds of the width.
      int mh = Math.min(menu.getPreferredHeight(), sy - th);
      menu.setBounds(0, sy - mh, sw * 2 / 3, mh);
      if (menu.transition != null && menu.transition.isRunning()) {
        menu.transition.paint(g, menu);
      } else {
        menu.paint(g);
      }
    }
  }

  public boolean advance() {
    // Keeps frames coming while the menu's transition runs.
    return super.advance() || (menu != null && menu.transition != null && menu.transition.isRunning());
  }
}
