/**
 * FIRE on a folder row of the manager dialog: the same as its "Edit" command.
 */
final class ManagerCommandListener implements ActionListener {
  ManagerCommandListener(CincopaSyncManager manager, boolean flag) {
  }

  public final void actionPerformed(ActionEvent evt) {
    Screen dialog = ((ListBox) evt.getSource()).getScreen();
    // The first command labelled exactly "Edit" is selected. Without one, FIRE does nothing.
    for (int i = 0; i < dialog.getCommandCount(); i++) {
      if ("Edit".equals(dialog.getCommand(i).getLabel())) {
        dialog.select(dialog.getCommand(i));
        return;
      }
    }
  }
}
