/**
 * A menu or soft-key entry of a screen; subclasses act in actionPerformed.
 */
public class Command {
  private final String label;
  private final Image icon;
  private final int id;

  /**
   * Without them the icon is null and the id 0.
   */
  public Command(String label) {
    this(label, null, 0);
  }

  public Command(String label, Image icon) {
    this(label, icon, 0);
  }

  public Command(String label, Image icon, int id) {
    this.label = label;
    this.icon = icon;
    this.id = id;
  }

  public final String getLabel() {
    return label;
  }

  public final int getId() {
    return id;
  }

  /**
   * Does nothing here; subclasses override it to act.
   */
  public void actionPerformed(ActionEvent evt) {
  }

  public String toString() {
    return label;
  }
}
