/**
 * A named list of tracks kept in the "playlists" store: the name, then one serialized track per
 * line.
 */
public final class Playlist extends Item {

  private String name;
  private final ChoiceList tracks = new ChoiceList();
  private int selectedIndex = -1;

  /**
   * Create an empty playlist to be filled by deserialize.
   */
  public Playlist() {
    super("playlists");
  }

  /**
   * Create and store a new playlist.
   *
   * @param name the playlist name
   */
  public Playlist(String name) {
    // A named playlist is saved at once, so it exists in the store even while empty.
    this();
    this.name = name;
    save();
  }

  public final String getName() {
    return name;
  }

  public final ItemList getTracks() {
    return tracks;
  }

  public final void addTrack(Track track) {
    tracks.add(track);
    // Every added track saves the whole playlist again.
    save();
  }

  /**
   * Sets the index the player starts after (-1 plays from the first track).
   */
  public final void setSelectedIndex(int index) {
    selectedIndex = index;
  }

  public final int getSelectedIndex() {
    return selectedIndex;
  }

  public final String toString() {
    return name;
  }

  public final String serialize() {
    StringBuffer data = new StringBuffer(name);
    for (int i = 0; i < tracks.size(); i++) {
      data.append('\n').append(((Track) tracks.get(i)).serialize());
    }
    return data.toString();
  }

  /**
   * Parses what serialize writes, e.g. "Mix\nA\nB" gives name "Mix" and tracks A and B. Tracks are
   * added to those already held.
   */
  public final void deserialize(String data) {
    int end = data.indexOf('\n');
    name = end < 0 ? data : data.substring(0, end);
    while (end >= 0) {
      int start = end + 1;
      end = data.indexOf('\n', start);
      Track track = new Track();
      // The last track runs to the end of the data, so a trailing '\n' yields one track read from
      // "".
      track.deserialize(end < 0 ? data.substring(start) : data.substring(start, end));
      tracks.add(track);
    }
  }
}
