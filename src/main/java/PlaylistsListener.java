/**
 * FIRE on a playlist: its tracks replace the playlists in the playlists panel.
 */
final class PlaylistsListener implements ActionListener {

  private final MusicLibraryScreen screen;

  PlaylistsListener(MusicLibraryScreen screen) {
    this.screen = screen;
  }

  public final void actionPerformed(ActionEvent evt) {
    ListBox playlists = MusicLibraryScreen.getPlaylistsViewOf(screen);
    // The playlist is null when nothing is selected, and the cast assumes every row is a Playlist.
    Playlist playlist = (Playlist) playlists.getSelectedItem();
    if (playlist == null) {
      return;
    }
    ListBox tracks = new ListBox(playlist.getTracks());
    tracks.setContent(new PlaylistScreenListener(screen));
    // The track list takes the place of the playlists list in the same panel, with an animated
    // change.
    MusicLibraryScreen.getPlaylistsPanel(screen).replace(playlists, tracks,
        Animation.create(0, true, 500, false));
    screen.showMenu(0);
  }
}
