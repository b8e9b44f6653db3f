/**
 * Receives the actions of commands, lists and widgets.
 */
public interface ActionListener {
  /**
   * Called once for each action, with the event naming its source.
   */
  void actionPerformed(ActionEvent evt);
}
