/**
 * FIRE on a video: the video is handed to the player like a one-track playlist.
 */
final class VideosListener implements ActionListener {

  private final MusicLibraryScreen screen;

  VideosListener(MusicLibraryScreen screen) {
    this.screen = screen;
  }

  public final void actionPerformed(ActionEvent evt) {
    Object video = MusicLibraryScreen.getVideosOf(screen).getSelectedItem();
    // Nothing selected, as in an empty list: no playlist is saved.
    if (video == null) {
      return;
    }
    Playlist playlist = new Playlist();
    playlist.getTracks().add(video);
    PropertyStore player = MusicLibraryScreen.getPlayerListener(screen);
    // Saving, then flushing, hands the one-video playlist to the player store.
    player.savePlaylist(playlist);
    player.flush();
  }
}
