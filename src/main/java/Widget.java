/*
 * A widget holds its fixed text, an optional icon and a list of action listeners. FIRE, or a
 * direct call to toggleOnAction, notifies each listener in the order it was added and then
 * repaints. Painting lays down the base element, then hands off to a renderer that is built once,
 * on first paint, through the overridable createRenderer.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * A focusable element with text that acts when fired.
 */
public class Widget extends Element {
  private final String text;
  private final Image icon;
  private boolean enabled = true;
  private final Vector listeners = new Vector();
  private Renderer renderer;

  public Widget(String text, Image icon) {
    this.text = text;
    this.icon = icon;
    setFocusable(true);
  }

  protected String getTypeName() {
    return "Widget";
  }

  public final String getText() {
    return text;
  }

  public final boolean isEnabled() {
    return enabled;
  }

  public final void addActionListener(ActionListener l) {
    listeners.addElement(l);
  }

  /**
   * Each listener gets its own ActionEvent with this widget as source, and the repaint comes only
   * after all of them have run.
   */
  void toggleOnAction() {
    for (int i = 0; i < listeners.size(); i++) {
      ((ActionListener) listeners.elementAt(i)).actionPerformed(new ActionEvent(this));
    }
    repaint();
  }

  /**
   * Only FIRE is consumed (returns true); any other action returns false and is left to the
   * caller.
   */
  public boolean keyPressed(int action) {
    if (action == Canvas.FIRE) {
      toggleOnAction();
      return true;
    }
    return false;
  }

  /**
   * Room in front of the text is the font height plus 4 pixels. For example, an 11-pixel font and
   * 50 pixels of text give 65.
   */
  int getContentWidth() {
    return getStyle().getTypeface().getHeight() + 4 + getStyle().getTypeface().stringWidth(text);
  }

  public void render(Font g) {
    g.drawImage(icon, contentX(), contentY());
    g.setColor(textColor());
    // Text starts after the icon width plus a 2-pixel gap, or at the content's left edge when
    // there is no icon.
    g.drawString(text, contentX() + (icon == null ? 0 : icon.getWidth() + 2), contentY(), getStyle().getTypeface());
  }

  protected Renderer createRenderer() {
    return new Renderer(this);
  }

  protected String describe() {
    return getTypeName() + "[text = " + text + ", enabled = " + enabled + "]";
  }

  public String toString() {
    return describe();
  }

  public void paint(Font g) {
    super.paint(g);
    // Built lazily so a subclass's createRenderer override is used, and built once only.
    if (renderer == null) {
      renderer = createRenderer();
    }
    renderer.paint(g);
  }
}
