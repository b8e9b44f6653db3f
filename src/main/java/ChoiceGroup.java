/*
 * Shows the selected entry of an ItemList with a small arrow, and fire opens a modal Dialog with a
 * ListBox over the same list and OK and Cancel commands. show blocks until the dialog closes. OK,
 * chosen as a command or by fire on a list entry, keeps the selection and calls every listener.
 * Any other close restores the selection held before opening.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * A drop-down choice: shows the chosen entry; fire opens the list of entries.
 */
public class ChoiceGroup extends Element implements ActionListener {
  private final ItemList items;
  private final Vector listeners = new Vector();
  private Dialog popup;

  /**
   * The entries are wrapped in a new ChoiceList in array order.
   */
  public ChoiceGroup(Object[] entries) {
    this(new ChoiceList());
    for (int i = 0; i < entries.length; i++) {
      items.add(entries[i]);
    }
  }

  public ChoiceGroup(ItemList items) {
    this.items = items;
    setFocusable(true);
  }

  protected String getTypeName() {
    return "ChoiceGroup";
  }

  public final void setSelectedIndex(int i) {
    items.setSelectedIndex(i);
    repaint();
  }

  public final int getSelectedIndex() {
    return items.selectedIndex();
  }

  public final void addActionListener(ActionListener l) {
    listeners.addElement(l);
  }

  int getContentWidth() {
    int w = 0;
    for (int i = 0; i < items.size(); i++) {
      w = Math.max(w, getStyle().getTypeface().stringWidth(ListBox.text(items.get(i))));
    }
    // The widest entry text plus 12 pixels leaves room for the arrow drawn at the right edge.
    return w + 12;
  }

  public boolean keyPressed(int action) {
    if (action != Canvas.FIRE || items.size() == 0) {
      return false;
    }
    ListBox list = new ListBox(items);
    int old = items.selectedIndex();
    popup = new Dialog();
    popup.add(list);
    list.setListener(this);
    Command ok = new Command("OK");
    popup.addCommand(ok);
    popup.addCommand(new Command("Cancel"));
    // With nothing selected yet, the list opens on the first entry; Cancel still puts -1 back.
    if (old < 0) {
      items.setSelectedIndex(0);
    }
    // Blocks until the dialog closes. Only on OK does the selection made in the open list stay;
    // otherwise old is set again.
    if (popup.show("Center", true) == ok) {
      for (int i = 0; i < listeners.size(); i++) {
        ((ActionListener) listeners.elementAt(i)).actionPerformed(new ActionEvent(this));
      }
    } else {
      items.setSelectedIndex(old);
    }
    repaint();
    return true;
  }

  /** Fire on an entry of the open list chooses it. */
  public final void actionPerformed(ActionEvent evt) {
    // OK was added first, so command 0 is OK, and fire on an entry closes the dialog as if OK were
    // chosen.
    popup.close(popup.getCommand(0));
  }

  public void paint(Font g) {
    super.paint(g);
    int at = items.selectedIndex();
    // An index outside the list, such as -1, shows an empty label.
    Object sel = at < 0 || at >= items.size() ? null : items.get(at);
    g.setColor(textColor());
    g.drawString(sel == null ? "" : ListBox.text(sel), contentX(), contentY(), getStyle().getTypeface());
    int ax = contentX() + contentWidth() - 8;
    int ay = contentY() + getStyle().getTypeface().getHeight() / 2 - 2;
    // Four rows of 7, 5, 3 and 1 pixels, each one pixel lower and one further right, draw a
    // downward triangle.
    for (int i = 0; i < 4; i++) {
      g.fillRect(ax + i, ay + i, 7 - 2 * i, 1);
    }
  }
}
