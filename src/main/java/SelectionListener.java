/**
 * Selection changes in the provider and remote folder lists: the list repaints itself and the
 * dialogs read the selection when OK is chosen, so nothing more is needed here.
 */
final class SelectionListener implements ActionListener {
  /**
   * The manager is not kept; this listener holds no state.
   */
  SelectionListener(CincopaSyncManager manager) {
  }

  public final void actionPerformed(ActionEvent evt) {
  }
}
