/**
 * The items of a list with their selection.
 */
public interface ItemList {
  int size();

  Object get(int index);

  void remove(int index);

  void add(Object item);

  /**
   * A negative index means no selection.
   */
  int selectedIndex();

  void setSelectedIndex(int index);
}
