/**
 * Selection change on the music tabs: keeps the screen's group view in step with the entry, none
 * for All, the album or artist groups otherwise.
 */
final class TabSelectListener implements ActionListener {

  private final MusicLibraryScreen screen;

  TabSelectListener(MusicLibraryScreen screen) {
    this.screen = screen;
  }

  public final void actionPerformed(ActionEvent evt) {
    int index = MusicLibraryScreen.getTabs(screen).getSelectedIndex();
    // Index 0 (All) and -1 (no selection) both clear the group view.
    if (index <= 0) {
      MusicLibraryScreen.setAlbumsView(screen, null);
      return;
    }
    // Tab 1 lists albums; any higher index lists artists.
    ListBox groups = MusicLibraryScreen.setAlbumsView(screen, new ListBox(index == 1
        ? MusicLibraryScreen.getAlbumsOf(screen) : MusicLibraryScreen.getArtistsOf(screen)));
    // The group list is new on each switch, so it needs its own listener.
    groups.setListener(new MusicTabsListener(screen));
  }
}
