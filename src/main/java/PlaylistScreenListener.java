/**
 * Row renderer of the playlists and of track lists: the playlist name or the track title, with
 * the playing icon on what the player plays.
 */
final class PlaylistScreenListener extends PlaylistPanel {

  private final MusicLibraryScreen screen;

  PlaylistScreenListener(MusicLibraryScreen screen) {
    this.screen = screen;
  }

  public final Element createCell(ListBox list, Object row, int index, boolean selected) {
    // Tracks show their title; any other row, such as a Playlist, shows its toString.
    String text = row instanceof Track ? ((Track) row).getTitle() : String.valueOf(row);
    // The playing icon marks only the row the player holds now.
    return addRow(text, index, selected, MusicLibraryScreen.getPlayerListener(screen).isPlaying(row));
  }
}
