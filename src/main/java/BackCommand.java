/**
 * Leaves My Music: releases the library screen and shows the main screen again.
 */
final class BackCommand extends Command {

  private final MusicLibraryScreen screen;

  BackCommand(MusicLibraryScreen screen, String label, Image icon) {
    super(label, icon);
    this.screen = screen;
  }

  public final void actionPerformed(ActionEvent evt) {
    // Resources are released before the main screen is shown, so the two are never held together.
    screen.releaseResources();
    AppConfig.getInstance().getMainScreen().show();
  }
}
