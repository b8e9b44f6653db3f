/**
 * FIRE on the music tabs or on a group list: All opens the list of all tracks, Albums and Artists
 * the group list that TabSelectListener keeps ready, a group its tracks.
 */
final class MusicTabsListener implements ActionListener {

  private final MusicLibraryScreen screen;

  MusicTabsListener(MusicLibraryScreen screen) {
    this.screen = screen;
  }

  public final void actionPerformed(ActionEvent evt) {
    BorderPanel panel = MusicLibraryScreen.getMusicPanel(screen);
    ListBox groups = MusicLibraryScreen.getAlbumsViewOf(screen);
    ListBox from;
    ItemList items;
    // On the tabs, a ready group list takes their place; only without one does the list of all
    // tracks open.
    if (evt.getSource() == MusicLibraryScreen.getTabs(screen)) {
      from = MusicLibraryScreen.getTabs(screen);
      if (groups != null) {
        panel.replace(from, groups, Animation.create(0, true, 500, false));
        screen.showMenu(5);
        return;
      }
      items = MusicLibraryScreen.getAllTracksOf(screen);
    } else {
      // Reached only from the group list, so groups is not null here.
      AlbumsList list = (AlbumsList) groups.getItems();
      // Without a selected group nothing changes.
      if (list.selectedIndex() < 0) {
        return;
      }
      from = groups;
      items = list.getChild(list.selectedIndex());
    }
    ListBox tracks = MusicLibraryScreen.setArtistTracksView(screen, new ListBox(items));
    tracks.setContent(new PlaylistScreenListener(screen));
    panel.replace(from, tracks, Animation.create(0, true, 500, false));
    screen.showMenu(2);
  }
}
