/**
 * Row renderer of the videos: the video title, with the playing icon on the one being played.
 */
final class VideoScreenListener extends PlaylistPanel {

  private final MusicLibraryScreen screen;

  VideoScreenListener(MusicLibraryScreen screen) {
    this.screen = screen;
  }

  public final Element createCell(ListBox list, Object row, int index, boolean selected) {
    // Rows must be Track objects; isPlaying marks the video being played now.
    return addRow(((Track) row).getTitle(), index, selected,
        MusicLibraryScreen.getPlayerListener(screen).isPlaying(row));
  }
}
