/*
 * Exercises the My Music screen as the main screen opens it: the all-tracks, albums and artists
 * views, Find Media scanning under the emulator's file root, deleting tracks and videos, creating,
 * filling and deleting playlists, and handing a playlist to the main screen to play. Each test
 * starts with the tracks and playlists stores dropped. Commands are chosen by numeric id, or by
 * label through Emu.select. Persistence is checked by building a new MusicLibraryScreen, which
 * reads the saved records back. Unit checks cover AlbumsList grouping and the Track and Playlist
 * string formats.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** My Music through MusicLibraryScreen as the main screen opens it. */
class LibraryTest {
  /**
   * DOWN is the raw key code that Emu.key sends to move the selection one row down.
   */
  static final int FIRE = Canvas.FIRE, DOWN = -2;

  @BeforeEach
  void clean() throws Exception {
    Emu.midlet();
    // Dropping both stores makes the record counts below start from zero. The midlet itself is
    // booted only once.
    Emu.drop("tracks", "playlists");
  }

  static Dialog dialog() throws Exception {
    Emu.waitFor(() -> Emu.current() instanceof Dialog, "dialog");
    return (Dialog) Emu.current();
  }

  static MusicLibraryScreen library() throws Exception {
    Screen main = AppConfig.getInstance().getMainScreen();
    // The main screen is shown first because it carries the My Music command. Each call opens a
    // library screen that reflects the tracks saved so far.
    Emu.onEdt(main::show);
    Emu.select(main, -1, "My Music");
    Emu.waitFor(() -> Emu.current() instanceof MusicLibraryScreen, "My Music");
    return (MusicLibraryScreen) Emu.current();
  }

  static boolean hasCommand(Screen s, String label) {
    for (int i = 0; i < s.getCommandCount(); i++) {
      if (s.getCommand(i).getLabel().equals(label)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Saved to the tracks store at once, before the library screen is opened.
   */
  static Track track(String path, String title, String author, String album) {
    Track t = new Track(title, author, album, path);
    t.save();
    return t;
  }

  static int records(String store) throws Exception {
    // Opened with create so a missing store counts as zero records.
    RecordStore rs = RecordStore.openRecordStore(store, true);
    int n = rs.getNumRecords();
    rs.closeRecordStore();
    return n;
  }

  @Test
  void browseAllAlbumsAndArtists() throws Exception {
    // Three tracks make two albums (Red, Blue) and two artists (Ann, Bob).
    track("file:///c/m/1.mp3", "One", "Ann", "Red");
    track("file:///c/m/2.mp3", "Two", "Ann", "Blue");
    track("file:///c/m/3.mp3", "Three", "Bob", "Red");
    MusicLibraryScreen s = library();
    ListBox tabs = MusicLibraryScreen.getTabs(s);
    BorderPanel panel = MusicLibraryScreen.getMusicPanel(s);
    assertTrue(hasCommand(s, "Find Media..."));
    // FIRE on the first tab shows all three tracks in place of the tabs.
    Emu.onEdt(() -> tabs.keyPressed(FIRE));
    assertEquals(3, MusicLibraryScreen.getArtistTracksOf(s).getItems().size());
    assertSame(MusicLibraryScreen.getArtistTracksOf(s), panel.getComponent(0));
    assertTrue(hasCommand(s, "Delete track"));
    // Command 22 goes back from the track list to the tabs.
    Emu.select(s, 22, null);
    assertSame(tabs, panel.getComponent(0));

    Emu.onEdt(() -> tabs.setSelectedIndex(1));
    Emu.onEdt(() -> tabs.keyPressed(FIRE));
    ListBox albums = MusicLibraryScreen.getAlbumsViewOf(s);
    assertSame(albums, panel.getComponent(0));
    assertSame(MusicLibraryScreen.getAlbumsOf(s), albums.getItems());
    assertEquals(2, albums.getItems().size());
    assertTrue(hasCommand(s, "Cover Download"));
    // The album order is not asserted, so Red's index is looked up.
    int red = albums.getItems().get(0).equals("Red") ? 0 : 1;
    Emu.onEdt(() -> albums.setSelectedIndex(red));
    Emu.onEdt(() -> albums.keyPressed(FIRE));
    // Red holds two tracks, One and Three.
    assertEquals(2, MusicLibraryScreen.getArtistTracksOf(s).getItems().size());
    Emu.select(s, 22, null);
    assertSame(albums, panel.getComponent(0));
    // From the albums list, command 50 goes back to the tabs.
    Emu.select(s, 50, null);
    assertSame(tabs, panel.getComponent(0));

    Emu.onEdt(() -> tabs.setSelectedIndex(2));
    Emu.onEdt(() -> tabs.keyPressed(FIRE));
    assertSame(MusicLibraryScreen.getArtistsOf(s), MusicLibraryScreen.getAlbumsViewOf(s).getItems());

    // All taller than the screen: painted at each step down to the last row, the selected row in view
    for (int i = 0; i < 9; i++) {
      // Nine more tracks make twelve, enough to fill more than one screen.
      track("file:///c/m/x" + i + ".mp3", "X" + i, "Bob", "Blue");
    }
    MusicLibraryScreen big = library();
    Emu.onEdt(() -> MusicLibraryScreen.getTabs(big).keyPressed(FIRE));
    ListBox all = MusicLibraryScreen.getArtistTracksOf(big);
    // Steps down until the last row is selected, checking the paint at each step.
    while (all.getSelectedIndex() < all.getItems().size() - 1) {
      Emu.key(DOWN);
      assertTrue(shows(big, 0x8a5a2b), "selected row " + all.getSelectedIndex()); // Wood's selBgColor
    }
  }

  /** Paints the screen as the device does; true when the colour is on it. */
  static boolean shows(Screen s, int rgb) throws Exception {
    int w = AppConfig.getInstance().getScreenWidth(), h = AppConfig.getInstance().getScreenHeight();
    javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(w, h);
    // An exception thrown on the UI thread is kept here and rethrown on the test thread as a
    // failure.
    Throwable[] fault = new Throwable[1];
    Emu.onEdt(() -> {
      try {
        s.paintScreen(new Font(img.getGraphics()));
      } catch (Throwable t) {
        fault[0] = t;
      }
    });
    if (fault[0] != null) {
      throw new AssertionError(fault[0]);
    }
    int[] pixels = new int[w * h];
    img.getRGB(pixels, 0, w, 0, 0, w, h);
    for (int p : pixels) {
      // Alpha is masked off so only the RGB value is compared.
      if ((p & 0xffffff) == rgb) {
        return true;
      }
    }
    return false;
  }

  /** Find Media: the root, then the folder opened and scanned. */
  static void scan(MusicLibraryScreen s, String folder) throws Exception {
    // Command 3 opens the folder browser, which starts with the root selected.
    Emu.select(s, 3, null);
    ListBox list = (ListBox) dialog().getComponent(0);
    assertEquals("file:///c/", list.getSelectedItem());
    // FIRE on the root lists its entries, and the entry equal to the wanted folder is then
    // selected.
    Emu.onEdt(() -> list.keyPressed(FIRE));
    ItemList items = list.getItems();
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).equals(folder)) {
        int index = i;
        Emu.onEdt(() -> list.setSelectedIndex(index));
      }
    }
    Dialog d = (Dialog) Emu.current();
    Emu.select(d, -1, "Scan");
    // The scan is finished when the library screen is current again.
    Emu.waitFor(() -> Emu.current() == s, "scan finished");
  }

  @Test
  void findMediaAddsTracksAndVideos() throws Exception {
    File lib = new File(Emu.root(), "c/lib");
    new File(lib, "a").mkdirs();
    // There are two audio files (one in a subfolder), one video and a text file that must be
    // ignored.
    for (String name : new String[] {"a/one.mp3", "two.wav", "clip.3gp", "notes.txt"}) {
      // The file may already exist from an earlier test in the same root, which is accepted.
      assertTrue(new File(lib, name).createNewFile() || new File(lib, name).exists());
    }
    MusicLibraryScreen s = library();
    scan(s, "file:///c/lib/");
    assertEquals(2, s.getAllTracks().size());
    assertEquals(1, s.getVideos().getItems().size());
    assertEquals("clip.3gp", ((Track) s.getVideos().getItems().get(0)).getTitle());
    // Three records: the two tracks and the video, all in the same store.
    assertEquals(3, records("tracks"));
    scan(s, "file:///c/lib/");
    // A second scan of the same folder adds no duplicate records.
    assertEquals(3, records("tracks"));
    MusicLibraryScreen again = new MusicLibraryScreen((PropertyStore) AppConfig.getInstance().getMainScreen());
    assertEquals(2, again.getAllTracks().size());
    // The video is read back marked, which sets it apart from the tracks.
    assertTrue(((Track) again.getVideos().getItems().get(0)).isMarked());
  }

  @Test
  void deleteTrackAndVideo() throws Exception {
    track("file:///c/m/x.mp3", "X", "Ann", "Red");
    Track v = new Track("V", null, null, "file:///c/m/v.3gp");
    // Marked before saving so that it loads as a video rather than a track.
    v.setMarked(true);
    v.save();
    MusicLibraryScreen s = library();
    Emu.onEdt(() -> MusicLibraryScreen.getTabs(s).keyPressed(FIRE));
    // Command 20 deletes the selected track.
    Emu.select(s, 20, null);
    assertEquals(0, s.getAllTracks().size());
    assertEquals(0, MusicLibraryScreen.getArtistTracksOf(s).getItems().size());
    assertFalse(hasCommand(s, "Delete track"));
    // Delete track is fired by hand with the list empty. It removes nothing, and the video record
    // stays.
    Emu.onEdt(() -> s.actionPerformed(new ActionEvent(new Command("Delete track", null, 20))));
    assertEquals(1, records("tracks"));
    // Menu 3 is the videos view, and command 30 deletes the selected video.
    Emu.onEdt(() -> s.showMenu(3));
    Emu.select(s, 30, null);
    assertEquals(0, s.getVideos().getItems().size());
    assertEquals(0, records("tracks"));
  }

  @Test
  void playlists() throws Exception {
    track("file:///c/m/1.mp3", "One", "Ann", "Red");
    MusicLibraryScreen s = library();
    ListBox playlists = MusicLibraryScreen.getPlaylistsViewOf(s);
    Emu.onEdt(() -> s.showMenu(1));
    // Command 11 asks for a new playlist name in a dialog.
    Emu.select(s, 11, null);
    Dialog d = dialog();
    CheckBox2 name = (CheckBox2) ((BorderPanel) d.getComponent(0)).getComponent(0);
    Emu.onEdt(() -> name.setText("Road"));
    Emu.select(d, -1, "Ok");
    // The list already holds one entry, so the new playlist makes two.
    Emu.waitFor(() -> playlists.getItems().size() == 2, "new playlist");
    Emu.onEdt(() -> playlists.setSelectedIndex(1));
    Emu.onEdt(() -> MusicLibraryScreen.getTabs(s).keyPressed(FIRE));
    // With all tracks shown, command 21 adds the selected track to the selected playlist.
    Emu.select(s, 21, null);
    Playlist road = (Playlist) playlists.getSelectedItem();
    assertEquals(1, road.getTracks().size());

    Emu.onEdt(() -> playlists.keyPressed(FIRE));
    BorderPanel panel = MusicLibraryScreen.getPlaylistsPanel(s);
    // Opening a playlist shows its own track list object.
    assertSame(road.getTracks(), ((ListBox) panel.getComponent(0)).getItems());
    assertTrue(hasCommand(s, "Remove track"));
    // Command 1 removes the selected track, and command 52 goes back to the playlist list.
    Emu.select(s, 1, null);
    assertEquals(0, road.getTracks().size());
    Emu.select(s, 52, null);
    assertSame(playlists, panel.getComponent(0));

    MusicLibraryScreen again = new MusicLibraryScreen((PropertyStore) AppConfig.getInstance().getMainScreen());
    ListBox kept = MusicLibraryScreen.getPlaylistsViewOf(again);
    assertEquals("Road", kept.getItems().get(1).toString());
    assertEquals(0, ((Playlist) kept.getItems().get(1)).getTracks().size());
    // The records read back: the first playlist plus Road, now empty.
    assertEquals(2, records("playlists"));
    Emu.onEdt(() -> {
      again.showMenu(1);
      kept.setSelectedIndex(1);
    });
    // Command 10 deletes the selected playlist, which removes its record.
    Emu.select(again, 10, null);
    assertEquals(1, kept.getItems().size());
    assertEquals(1, records("playlists"));
  }

  @Test
  void defaultPlaylistComesFirstAndIsNotDeleted() throws Exception {
    new Playlist("Mix");
    // Created after Mix, yet listed first.
    new Playlist("Default");
    MusicLibraryScreen s = library();
    ListBox playlists = MusicLibraryScreen.getPlaylistsViewOf(s);
    assertEquals("Default", playlists.getItems().get(0).toString());
    Emu.onEdt(() -> s.showMenu(1));
    // Deleting the selected first playlist opens an Error dialog instead, and both playlists stay.
    Emu.select(s, 10, null);
    Dialog error = dialog();
    assertEquals("Error", error.getTitle());
    Emu.select(error, -1, "Ok");
    Emu.waitFor(() -> Emu.current() == s, "error closed");
    assertEquals(2, playlists.getItems().size());
    assertEquals(2, records("playlists"));
  }

  @Test
  void playHandsThePlaylistAndIndexToTheMainScreen() throws Exception {
    new Playlist("Default");
    Playlist p = new Playlist("P");
    for (String t : new String[] {"A", "B", "C"}) {
      // None of these files exist, so playing them reports them as not playable.
      p.addTrack(new Track(t, "Ann", "Red", "file:///c/m/" + t + ".mp3"));
    }
    MusicLibraryScreen s = library();
    ListBox playlists = MusicLibraryScreen.getPlaylistsViewOf(s);
    Emu.onEdt(() -> s.showMenu(1));
    // With the empty first playlist selected, play leaves the library screen current.
    Emu.select(s, 12, null);
    assertSame(s, Emu.current());
    Emu.onEdt(() -> playlists.setSelectedIndex(1));
    Emu.select(s, 12, null);
    Screen main = AppConfig.getInstance().getMainScreen();
    assertSame(main, Emu.current());
    assertEquals("A", ((Label) main.getComponent(0)).getText());
    // The main screen shows the first track's title and, for the missing file, Not playable.
    assertEquals("Not playable", ((Label) main.getComponent(2)).getText());

    Emu.onEdt(() -> {
      s.show();
      playlists.keyPressed(FIRE);
    });
    Playlist shown = (Playlist) playlists.getSelectedItem();
    // Selecting the third track and then choosing command 2 starts playing from that index.
    shown.getTracks().setSelectedIndex(2);
    Emu.select(s, 2, null);
    assertSame(main, Emu.current());
    assertEquals("C", ((Label) main.getComponent(0)).getText());
    // Only the track that was tried is marked unplayable. B keeps its playable flag.
    assertFalse(((Track) shown.getTracks().get(2)).isPlayable());
    assertTrue(((Track) shown.getTracks().get(1)).isPlayable());
  }

  @Test
  void albumsListGroupsTheTracksAsTheyAre() {
    ChoiceList all = new ChoiceList();
    all.add(new Track("1", "Ann", "Red", "/1.mp3"));
    all.add(new Track("2", "Bob", "Blue", "/2.mp3"));
    all.add(new Track("3", "Bob", "Red", "/3.mp3"));
    // The first argument sets the grouping: by album or by artist.
    AlbumsList albums = new AlbumsList("albums", all);
    AlbumsList artists = new AlbumsList("artists", all);
    // Groups keep their first-appearance order: Red first, then Blue.
    assertEquals(2, albums.size());
    assertEquals("Blue", albums.get(1));
    assertEquals("3", ((Track) albums.getChild(0).get(1)).getTitle());
    assertEquals("Bob", artists.get(1));
    assertEquals(2, artists.getChild(1).size());
    artists.setSelectedIndex(1);
    // Removing from the source list regroups both views at once. With Bob gone, the artists
    // selection falls from 1 to 0.
    all.remove(2);
    all.remove(1);
    assertEquals(1, albums.size());
    assertEquals(0, artists.selectedIndex());
  }

  @Test
  void trackAndPlaylistRecordsReadBack() {
    Track t = new Track("T", "A", "B", "file:///c/t.mp3");
    t.setMarked(true);
    Track back = new Track();
    back.deserialize(t.serialize());
    assertEquals(t.serialize(), back.serialize());
    // A five-field record loads marked and playable. Serializing it appends a sixth field.
    back.deserialize("file:///c/o.mp3@O@N/A@N/A@true");
    assertTrue(back.isMarked());
    assertTrue(back.isPlayable());
    assertEquals("file:///c/o.mp3@O@N/A@N/A@true@true", back.serialize());

    Playlist p = new Playlist();
    // A playlist is its name on the first line, then one serialized track per line.
    p.deserialize("Road\n" + t.serialize() + "\n" + back.serialize());
    assertEquals("Road", p.getName());
    assertEquals(2, p.getTracks().size());
    assertEquals("Road\n" + t.serialize() + "\n" + back.serialize(), p.serialize());
  }

  @Test
  void trackHasAlbumArtOnlyWithASavedCover() throws Exception {
    // The album name is the cover key, so art exists only once a cover is saved under "lib-art".
    Track t = new Track("T", "A", "lib-art", "file:///c/t.mp3");
    assertFalse(t.hasAlbumArt());
    AdManager.getInstance().saveCover("lib-art", null,
        java.nio.file.Files.readAllBytes(new File("stubs/data/covers/default.png").toPath()));
    assertTrue(t.hasAlbumArt());
  }
}
