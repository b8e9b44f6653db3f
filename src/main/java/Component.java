/**
 * Draws the rows of a ListBox.
 */
public interface Component {
  /**
   * Makes the element drawn for one row; selected tells whether that row is the selected one.
   */
  Element createCell(ListBox list, Object row, int index, boolean selected);

  Element configureSelection(ListBox list);
}
