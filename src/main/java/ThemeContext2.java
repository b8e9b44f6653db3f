/**
 * Holds the status panel that DeferredSetter updates.
 */
final class ThemeContext2 {
  /**
   * Made with its holder and never replaced, so updates always reach the same panel.
   */
  private final StatusPanel statusPanel = new StatusPanel();

  static StatusPanel getStatusPanel(ThemeContext2 owner) {
    return owner.statusPanel;
  }
}
