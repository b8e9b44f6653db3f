/**
 * A title with a level indicator beside it.
 */
final class StatusPanel extends BorderPanel {
  private final Label title = new Label();
  private final LevelIndicator level = new LevelIndicator();

  StatusPanel() {
    super(new BorderLayout());
    add("Center", title);
    add("East", level);
  }

  /**
   * These accessors hand out the panel's two parts; both fields are final, so they always return
   * the same objects.
   */
  static Label getTitleLabel(StatusPanel panel) {
    return panel.title;
  }

  static LevelIndicator getLevelIndicator(StatusPanel panel) {
    return panel.level;
  }
}
