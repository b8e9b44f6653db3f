/**
 * The manager's status line ("Status: " + status), kept current while the manager is shown.
 */
final class StatusItem extends Label {
  private final CincopaSyncManager manager;

  StatusItem(CincopaSyncManager manager, String text) {
    super(text);
    this.manager = manager;
  }

  /**
   * True only when the text changed. When it returns false, the label is left untouched.
   */
  public final boolean advance() {
    String text = "Status: " + CincopaSyncManager.getStatus(manager);
    if (text.equals(getText())) {
      return false;
    }
    setText(text);
    return true;
  }
}
