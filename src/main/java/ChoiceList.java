/*
 * Keeps the items in the Vector the caller passes in, with a selected index that is -1 while the
 * list is empty. Adding to an empty list selects row 0, and removing rows pulls the selection back
 * inside the list.
 */
import java.util.Vector;

/**
 * An ItemList over a Vector.
 */
public class ChoiceList implements ItemList {
  private final Vector items;
  private int selected = -1;

  public ChoiceList() {
    this(new Vector());
  }

  public ChoiceList(Vector items) {
    this.items = items;
    if (items.size() > 0) {
      selected = 0;
    }
  }

  public int size() {
    return items.size();
  }

  public Object get(int index) {
    return items.elementAt(index);
  }

  public void remove(int index) {
    items.removeElementAt(index);
    // With three rows and row 2 selected, removing any row leaves size 2, so the selection moves
    // to 1; removing the last row leaves -1.
    if (selected >= items.size()) {
      selected = items.size() - 1;
    }
  }

  public void add(Object item) {
    items.addElement(item);
    if (selected < 0) {
      selected = 0;
    }
  }

  public final void insert(Object item, int index) {
    items.insertElementAt(item, index);
    if (selected < 0) {
      selected = 0;
    }
  }

  public int selectedIndex() {
    return selected;
  }

  public void setSelectedIndex(int index) {
    selected = index;
  }
}
