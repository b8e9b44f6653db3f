/**
 * Something whose content can be fetched again.
 */
public interface Refreshable {
  /**
   * Fetches the content again.
   */
  void refresh();
}
