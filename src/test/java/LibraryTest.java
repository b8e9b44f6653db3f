import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** My Music (J1–J5) through MusicLibraryScreen as the main screen opens it. */
class LibraryTest {
  static final int FIRE = 8;

  @BeforeEach
  void clean() throws Exception {
    Emu.midlet();
    for (String name : new String[] {"tracks", "playlists"}) {
      try {
        RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
        // not there yet
      }
    }
  }

  static void ui(Runnable r) throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    AppConfig.getInstance().post(() -> {
      r.run();
      done.countDown();
    });
    assertTrue(done.await(5, TimeUnit.SECONDS));
  }

  /** Chooses the command (by id, or by label when id is -1) without waiting: it may open a modal dialog. */
  static void choose(Screen s, int id, String label) {
    for (int i = 0; i < s.getCommandCount(); i++) {
      Command c = s.getCommand(i);
      if (id >= 0 ? c.getId() == id : c.getLabel().equals(label)) {
        AppConfig.getInstance().post(() -> s.select(c));
        return;
      }
    }
    fail("no command " + id + " " + label);
  }

  static void choose(Screen s, int id) throws Exception {
    choose(s, id, null);
    ui(() -> {});
  }

  static Dialog dialog() throws Exception {
    Emu.waitFor(() -> Emu.current() instanceof Dialog, "dialog");
    return (Dialog) Emu.current();
  }

  static MusicLibraryScreen library() throws Exception {
    Screen main = AppConfig.getInstance().getMainScreen();
    ui(main::show);
    choose(main, -1, "My Music");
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

  static Track track(String path, String title, String author, String album) {
    Track t = new Track(title, author, album, path);
    t.save();
    return t;
  }

  static int records(String store) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(store, true);
    int n = rs.getNumRecords();
    rs.closeRecordStore();
    return n;
  }

  @Test
  void j1BrowseAllAlbumsAndArtists() throws Exception {
    track("file:///c/m/1.mp3", "One", "Ann", "Red");
    track("file:///c/m/2.mp3", "Two", "Ann", "Blue");
    track("file:///c/m/3.mp3", "Three", "Bob", "Red");
    MusicLibraryScreen s = library();
    ListBox tabs = MusicLibraryScreen.getTabs(s);
    BorderPanel panel = MusicLibraryScreen.getMusicPanel(s);
    assertTrue(hasCommand(s, "Find Media..."));
    ui(() -> tabs.keyPressed(FIRE));
    assertEquals(3, MusicLibraryScreen.getArtistTracksOf(s).getItems().size());
    assertSame(MusicLibraryScreen.getArtistTracksOf(s), panel.getComponent(0));
    assertTrue(hasCommand(s, "Delete track"));
    choose(s, 22);
    assertSame(tabs, panel.getComponent(0));

    ui(() -> tabs.setSelectedIndex(1));
    ui(() -> tabs.keyPressed(FIRE));
    ListBox albums = MusicLibraryScreen.getAlbumsViewOf(s);
    assertSame(albums, panel.getComponent(0));
    assertSame(MusicLibraryScreen.getAlbumsOf(s), albums.getItems());
    assertEquals(2, albums.getItems().size());
    assertTrue(hasCommand(s, "Cover Download"));
    int red = albums.getItems().get(0).equals("Red") ? 0 : 1;
    ui(() -> albums.setSelectedIndex(red));
    ui(() -> albums.keyPressed(FIRE));
    assertEquals(2, MusicLibraryScreen.getArtistTracksOf(s).getItems().size());
    choose(s, 22);
    assertSame(albums, panel.getComponent(0));
    choose(s, 50);
    assertSame(tabs, panel.getComponent(0));

    ui(() -> tabs.setSelectedIndex(2));
    ui(() -> tabs.keyPressed(FIRE));
    assertSame(MusicLibraryScreen.getArtistsOf(s), MusicLibraryScreen.getAlbumsViewOf(s).getItems());
  }

  /** Find Media: the root, then the folder opened and scanned. */
  static void scan(MusicLibraryScreen s, String folder) throws Exception {
    choose(s, 3, null);
    ListBox list = (ListBox) dialog().getComponent(0);
    assertEquals("file:///c/", list.getSelectedItem());
    ui(() -> list.keyPressed(FIRE));
    ItemList items = list.getItems();
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).equals(folder)) {
        int index = i;
        ui(() -> list.setSelectedIndex(index));
      }
    }
    Dialog d = (Dialog) Emu.current();
    choose(d, -1, "Scan");
    ui(() -> {});
    Emu.waitFor(() -> Emu.current() == s, "scan finished");
  }

  @Test
  void j2FindMediaAddsTracksAndVideos() throws Exception {
    File lib = new File(Emu.root(), "c/lib");
    new File(lib, "a").mkdirs();
    for (String name : new String[] {"a/one.mp3", "two.wav", "clip.3gp", "notes.txt"}) {
      assertTrue(new File(lib, name).createNewFile() || new File(lib, name).exists());
    }
    MusicLibraryScreen s = library();
    scan(s, "file:///c/lib/");
    assertEquals(2, s.getAllTracks().size());
    assertEquals(1, s.getVideos().getItems().size());
    assertEquals("clip.3gp", ((Track) s.getVideos().getItems().get(0)).getTitle());
    assertEquals(3, records("tracks"));
    scan(s, "file:///c/lib/");
    assertEquals(3, records("tracks"));
    MusicLibraryScreen again = new MusicLibraryScreen((PropertyStore) AppConfig.getInstance().getMainScreen());
    assertEquals(2, again.getAllTracks().size());
    assertTrue(((Track) again.getVideos().getItems().get(0)).isMarked());
  }

  @Test
  void j3DeleteTrackAndVideo() throws Exception {
    track("file:///c/m/x.mp3", "X", "Ann", "Red");
    Track v = new Track("V", null, null, "file:///c/m/v.3gp");
    v.setMarked(true);
    v.save();
    MusicLibraryScreen s = library();
    ui(() -> MusicLibraryScreen.getTabs(s).keyPressed(FIRE));
    choose(s, 20);
    assertEquals(0, s.getAllTracks().size());
    assertEquals(0, MusicLibraryScreen.getArtistTracksOf(s).getItems().size());
    assertFalse(hasCommand(s, "Delete track"));
    ui(() -> s.actionPerformed(new ActionEvent(new Command("Delete track", null, 20))));
    assertEquals(1, records("tracks"));
    ui(() -> s.showMenu(3));
    choose(s, 30);
    assertEquals(0, s.getVideos().getItems().size());
    assertEquals(0, records("tracks"));
  }

  @Test
  void j4Playlists() throws Exception {
    track("file:///c/m/1.mp3", "One", "Ann", "Red");
    MusicLibraryScreen s = library();
    ListBox playlists = MusicLibraryScreen.getPlaylistsViewOf(s);
    ui(() -> s.showMenu(1));
    choose(s, 11, null);
    Dialog d = dialog();
    CheckBox2 name = (CheckBox2) ((BorderPanel) d.getComponent(0)).getComponent(0);
    ui(() -> name.setText("Road"));
    choose(d, -1, "Ok");
    Emu.waitFor(() -> playlists.getItems().size() == 2, "new playlist");
    ui(() -> playlists.setSelectedIndex(1));
    ui(() -> MusicLibraryScreen.getTabs(s).keyPressed(FIRE));
    choose(s, 21);
    Playlist road = (Playlist) playlists.getSelectedItem();
    assertEquals(1, road.getTracks().size());

    ui(() -> playlists.keyPressed(FIRE));
    BorderPanel panel = MusicLibraryScreen.getPlaylistsPanel(s);
    assertSame(road.getTracks(), ((ListBox) panel.getComponent(0)).getItems());
    assertTrue(hasCommand(s, "Remove track"));
    choose(s, 1);
    assertEquals(0, road.getTracks().size());
    choose(s, 52);
    assertSame(playlists, panel.getComponent(0));

    MusicLibraryScreen again = new MusicLibraryScreen((PropertyStore) AppConfig.getInstance().getMainScreen());
    ListBox kept = MusicLibraryScreen.getPlaylistsViewOf(again);
    assertEquals("Road", kept.getItems().get(1).toString());
    assertEquals(0, ((Playlist) kept.getItems().get(1)).getTracks().size());
    assertEquals(2, records("playlists"));
    ui(() -> {
      again.showMenu(1);
      kept.setSelectedIndex(1);
    });
    choose(again, 10);
    assertEquals(1, kept.getItems().size());
    assertEquals(1, records("playlists"));
  }

  @Test
  void defaultPlaylistComesFirstAndIsNotDeleted() throws Exception {
    new Playlist("Mix");
    new Playlist("Default");
    MusicLibraryScreen s = library();
    ListBox playlists = MusicLibraryScreen.getPlaylistsViewOf(s);
    assertEquals("Default", playlists.getItems().get(0).toString());
    ui(() -> s.showMenu(1));
    choose(s, 10, null);
    Dialog error = dialog();
    assertEquals("Error", error.getTitle());
    choose(error, -1, "Ok");
    Emu.waitFor(() -> Emu.current() == s, "error closed");
    assertEquals(2, playlists.getItems().size());
    assertEquals(2, records("playlists"));
  }

  @Test
  void j5PlayHandsThePlaylistAndIndexToTheMainScreen() throws Exception {
    new Playlist("Default");
    Playlist p = new Playlist("P");
    for (String t : new String[] {"A", "B", "C"}) {
      p.addTrack(new Track(t, "Ann", "Red", "file:///c/m/" + t + ".mp3"));
    }
    MusicLibraryScreen s = library();
    ListBox playlists = MusicLibraryScreen.getPlaylistsViewOf(s);
    ui(() -> s.showMenu(1));
    choose(s, 12);
    assertSame(s, Emu.current());
    ui(() -> playlists.setSelectedIndex(1));
    choose(s, 12);
    Screen main = AppConfig.getInstance().getMainScreen();
    assertSame(main, Emu.current());
    assertEquals("A", ((Label) main.getComponent(0)).getText());
    assertEquals("Not playable", ((Label) main.getComponent(2)).getText());

    ui(() -> {
      s.show();
      playlists.keyPressed(FIRE);
    });
    Playlist shown = (Playlist) playlists.getSelectedItem();
    shown.getTracks().setSelectedIndex(2);
    choose(s, 2);
    assertSame(main, Emu.current());
    assertEquals("C", ((Label) main.getComponent(0)).getText());
    assertFalse(((Track) shown.getTracks().get(2)).isPlayable());
    assertTrue(((Track) shown.getTracks().get(1)).isPlayable());
  }

  @Test
  void albumsListGroupsTheTracksAsTheyAre() {
    ChoiceList all = new ChoiceList();
    all.add(new Track("1", "Ann", "Red", "/1.mp3"));
    all.add(new Track("2", "Bob", "Blue", "/2.mp3"));
    all.add(new Track("3", "Bob", "Red", "/3.mp3"));
    AlbumsList albums = new AlbumsList("albums", all);
    AlbumsList artists = new AlbumsList("artists", all);
    assertEquals(2, albums.size());
    assertEquals("Blue", albums.get(1));
    assertEquals("3", ((Track) albums.getChild(0).get(1)).getTitle());
    assertEquals("Bob", artists.get(1));
    assertEquals(2, artists.getChild(1).size());
    artists.setSelectedIndex(1);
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
    back.deserialize("file:///c/o.mp3@O@N/A@N/A@true");
    assertTrue(back.isMarked());
    assertTrue(back.isPlayable());
    assertEquals("file:///c/o.mp3@O@N/A@N/A@true@true", back.serialize());

    Playlist p = new Playlist();
    p.deserialize("Road\n" + t.serialize() + "\n" + back.serialize());
    assertEquals("Road", p.getName());
    assertEquals(2, p.getTracks().size());
    assertEquals("Road\n" + t.serialize() + "\n" + back.serialize(), p.serialize());
  }
}
