import java.util.Vector;

/**
 * The groups of a track list by album ("albums") or by author ("artists"), worked out from the
 * list each time they are asked for, so changes to the tracks show at once.
 */
public final class AlbumsList implements ItemList {

  private final boolean byAlbum;
  private final ItemList tracks;
  private int selectedIndex;

  public AlbumsList(String kind, ItemList tracks) {
    // Any kind other than "albums" groups by author.
    this.byAlbum = "albums".equals(kind);
    this.tracks = tracks;
  }

  private String keyOf(Object track) {
    return byAlbum ? ((Track) track).getAlbum() : ((Track) track).getAuthor();
  }

  /**
   * Group names in first-seen order, rebuilt on each call. The cost grows with the number of
   * tracks times the number of groups.
   */
  private Vector groups() {
    Vector names = new Vector();
    for (int i = 0; i < tracks.size(); i++) {
      String key = keyOf(tracks.get(i));
      if (!names.contains(key)) {
        names.addElement(key);
      }
    }
    return names;
  }

  public final int size() {
    return groups().size();
  }

  /**
   * @return the name of group i
   */
  public final Object get(int index) {
    return groups().elementAt(index);
  }

  /**
   * @return the tracks of group i
   */
  public final ItemList getChild(int index) {
    String key = (String) get(index);
    // A fresh list on each call, so adding to it does not change the underlying tracks.
    ChoiceList child = new ChoiceList();
    for (int i = 0; i < tracks.size(); i++) {
      if (key.equals(keyOf(tracks.get(i)))) {
        child.add(tracks.get(i));
      }
    }
    return child;
  }

  /**
   * Removes the tracks of group i from the underlying list.
   */
  public final void remove(int index) {
    String key = (String) get(index);
    // Walks backwards so that removals do not shift the indexes still to visit.
    for (int i = tracks.size() - 1; i >= 0; i--) {
      if (key.equals(keyOf(tracks.get(i)))) {
        tracks.remove(i);
      }
    }
  }

  /**
   * Adds a track to the underlying list.
   */
  public final void add(Object track) {
    tracks.add(track);
  }

  /**
   * @return the selected group, kept within the groups as they shrink; -1 when there are none
   */
  public final int selectedIndex() {
    // With 5 selected and 3 groups this gives 2. With no groups it gives -1.
    return Math.min(selectedIndex, size() - 1);
  }

  public final void setSelectedIndex(int index) {
    selectedIndex = index;
  }
}
