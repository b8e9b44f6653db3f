/**
 * An action: its source is the command, the widget or the value that caused it.
 */
public class ActionEvent {
  private final Object source;

  public ActionEvent(Object source) {
    this.source = source;
  }

  public final Object getSource() {
    return source;
  }

  public final Command getCommand() {
    // Null when the source is a widget or a value rather than a command.
    return source instanceof Command ? (Command) source : null;
  }
}
