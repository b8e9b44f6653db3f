import javax.microedition.media.control.MetaDataControl;

/**
 * The <code>Track</code> represents an audio file.
 *
 * The term "track" is used across the entire code as synonym for an audio file.
 */
public final class Track extends Item {

  private String title = "N/A";
  private String author = "N/A";
  private String album = "N/A";

  private String path;

  private boolean marked = false;
  private boolean selected = false;

  private boolean playable = true;

  /**
   * Create a shallow copy.
   *
   * @param another the audio file
   */
  public Track(Track another) {
    // Delegating to this() runs the Item constructor with "tracks" before fields are copied.
    // Selected and playable are not copied, so the copy starts unselected and playable.
    this();
    this.title = another.title;
    this.author = another.author;
    this.album = another.album;
    this.path = another.path;
    this.marked = another.marked;
    setRenderer(another.getRenderer());
  }

  /**
   * Create new audio file.
   *
   * @param title  the title
   * @param author the link to the author
   * @param album  the link to the album
   * @param path   the path of the audio file
   */
  public Track(String title, String author, String album, String path) {
    this();
    // A null argument keeps the "N/A" default instead of storing null, so getTitle and serialize
    // never see a null tag from this constructor.
    if (title != null) {
      this.title = title;
    }
    if (author != null) {
      this.author = author;
    }
    if (album != null) {
      this.album = album;
    }
    this.path = path;
  }

  /**
   * Create new audio file from {@link javax.microedition.media.control.MetaDataControl meta data}.
   *
   * @param meta the meta data
   * @param path the path of the audio file
   */
  public Track(MetaDataControl meta, String path) {
    this();
    this.path = path;
    if (meta != null) {
      String[] keys = meta.getKeys();
      for (int i = 0; i < keys.length; ++i) {
        String key = keys[i];
        String value;
        // Keys are matched ignoring case, and keys with a null value or any name other than
        // author, album or title are ignored, leaving the "N/A" default.
        if ((value = meta.getKeyValue(key)) != null) {
          if (key.equalsIgnoreCase("author")) {
            author = value;
          } else if (key.equalsIgnoreCase("album")) {
            album = value;
          } else if (key.equalsIgnoreCase("title")) {
            title = value;
          }
        }
      }
    }
  }

  /**
   * Create an empty track.
   */
  public Track() {
    super("tracks");
  }

  /**
   * Gets the link to the album.
   *
   * @return the link to the album
   */
  public final String getAlbum() {
    return album;
  }

  /**
   * Set the link to the album.
   *
   * @param album the link to the album
   */
  public final void setAlbum(String album) {
    this.album = album;
  }

  /**
   * Gets the album art.
   *
   * @return the album art
   */
  public final Image getAlbumArt() {
    return AdManager.getInstance().getScaledCover(album);
  }

  /**
   * Gets the album thumbnail.
   *
   * @return the album thumbnail
   */
  public final Image getAlbumThumbnail() {
    return AdManager.getInstance().getCover(album);
  }

  /**
   * Check if the album has art.
   *
   * @return <code>true</code> if the album has art, <code>false</code> if not
   */
  public final boolean hasAlbumArt() {
    // An album has art when its cover is not the default placeholder.
    return !AdManager.getInstance().isDefaultCover(album);
  }

  /**
   * Gets the link to the author.
   *
   * @return the link to the author
   */
  public final String getAuthor() {
    return author;
  }

  /**
   * Set the link to the author.
   *
   * @param author the link to the author
   */
  public final void setAuthor(String author) {
    this.author = author;
  }

  /**
   * Gets the path of the audio file.
   *
   * @return the path
   */
  public final String getPath() {
    return path;
  }

  /**
   * Set the path of the audio file.
   *
   * @param path the path
   */
  public final void setPath(String path) {
    this.path = path;
  }

  /**
   * Checks if the file is playable.
   *
   * @return <code>true</code> if playable, else <code>false</code>
   */
  public final boolean isPlayable() {
    return playable;
  }

  /**
   * Returns the path to the lyrics.
   *
   * @return the path to the lyrics the track is synced to
   */
  public final String getLyricsPath() {
    // Requires the path to contain a '.'; otherwise lastIndexOf gives -1 and substring throws. For
    // "/music/a.mp3" this gives "/music/a.lrc".
    return path.substring(0, path.lastIndexOf('.')) + ".lrc";
  }

  /**
   * Marks the track as not playable.
   */
  public final void disable() {
    // Listeners are notified so views can redraw the track as not playable; nothing here sets it
    // back to true except deserialize.
    playable = false;
    notifyChanged();
  }

  /**
   * Returns the title, or the file name taken from the path if the title is unknown.
   *
   * @return audio file title or its file name
   */
  public final String getTitle() {
    // "N/A" is the sentinel for an unknown title, so a real title of "N/A" also falls back to the
    // file name, e.g. "/music/a.mp3" gives "a.mp3". Throws if the title was set to null.
    if (title.equals("N/A")) {
      return path.substring(path.lastIndexOf('/') + 1, path.length());
    }
    return title;
  }

  /**
   * Set the title.
   *
   * @param title the title
   */
  public final void setTitle(String title) {
    this.title = title;
  }

  /**
   * Get flag which indicates if the audio file is marked.
   *
   * @return <code>true</code> if it is marked, else <code>false</code>
   */
  public final boolean isMarked() {
    return marked;
  }

  /**
   * Mark or unmark the audio file.
   *
   * @param marked <code>true</code> to mark the audio file, else <code>false</code>
   */
  public final void setMarked(boolean marked) {
    this.marked = marked;
  }

  /**
   * Get flag which indicates if the audio file is selected.
   *
   * @return <code>true</code> if it is selected, else <code>false</code>
   */
  public final boolean isSelected() {
    return selected;
  }

  /**
   * Set the selected state.
   *
   * @param selected <code>true</code> to select the audio file, else <code>false</code>
   */
  public final void setSelected(boolean selected) {
    this.selected = selected;
  }

  /**
   * Consistent with equals: both depend only on the path, so a null path hashes to 7.
   */
  public final int hashCode() {
    int hash = 7;
    hash = 41 * hash + (this.path != null ? this.path.hashCode() : 0);
    return hash;
  }

  public final boolean equals(Object obj) {
    // Throws ClassCastException for non-Track arguments and NullPointerException on null or when
    // this path is null.
    Track another = (Track) obj;
    return this.path.equals(another.path);
  }

  /**
   * Deserialization of the audio file.
   *
   * @param data the data representing the audio file
   */
  public final void deserialize(String data) {
    // Expects at least four '@' separators; a missing one makes substring throw. Fields containing
    // '@' would shift every following field, since no escaping is done.
    path = data.substring(0, data.indexOf("@"));
    data = data.substring(data.indexOf("@") + 1, data.length());
    title = data.substring(0, data.indexOf("@"));
    data = data.substring(data.indexOf("@") + 1, data.length());
    author = data.substring(0, data.indexOf("@"));
    data = data.substring(data.indexOf("@") + 1, data.length());
    album = data.substring(0, data.indexOf("@"));
    data = data.substring(data.indexOf("@") + 1, data.length());
    int pos;
    // Older data with only the marked flag leaves playable unchanged; newer data carries both
    // flags, e.g. "...@true@false" gives marked true, playable false.
    if ((pos = data.indexOf("@")) > -1) {
      String mark = data.substring(0, data.indexOf("@"));
      marked = "true".equalsIgnoreCase(mark);
      mark = data.substring(pos + 1, data.length());
      mark = mark.substring(0, mark.length());
      playable = "true".equalsIgnoreCase(mark);
    } else {
      String mark = data.substring(0, data.length());
      marked = "true".equalsIgnoreCase(mark);
    }
  }

  /**
   * Serialization of the audio file.
   *
   * @return serialization of the audio file
   */
  public final String serialize() {
    // Field order must match deserialize: path, title, author, album, marked, playable, joined by
    // '@'.
    return new StringBuffer()
      .append(path)
      .append("@")
      .append(title)
      .append("@")
      .append(author)
      .append("@")
      .append(album)
      .append("@")
      .append(new Boolean(marked))
      .append("@")
      .append(new Boolean(playable))
      .toString();
  }
}
