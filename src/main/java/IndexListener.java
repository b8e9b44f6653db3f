/**
 * Listener for changes of the active index in index-based items such as lists.
 */
public interface IndexListener {

  /**
   * Called when the active index-based item is changed.
   *
   * @param previousIndex the previously active index
   * @param newIndex      the index that is now active
   */
  void onIndexChanged(int previousIndex, int newIndex);
}
