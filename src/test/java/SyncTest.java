/*
 * Exercises folder synchronisation end to end. It covers the add, edit and delete dialogs reached
 * from the main menu, the background sync loop that downloads into folders under Emu.root(), the
 * tree reader, and the persistent store of SyncFolder entries. Entries live in the CincopaManager
 * store: start() writes them there before creating the manager by reflection, and stored() reads
 * back what the manager kept. Network requests go to whatever port http.proxyPort names. For one
 * test body, withServer points that port at a local JDK HttpServer whose handler shapes the
 * replies, then restores it.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sync folders through CincopaSyncManager as the main menu and its sync loop use it. */
class SyncTest {
  /**
   * Key codes passed to Emu.key to move focus down and to press fire.
   */
  static final int DOWN = -2, FIRE = -5;
  /**
   * The record store that holds the manager's SyncFolder entries.
   */
  static final String STORE = "CincopaManager";

  @BeforeAll
  static void boot() throws Exception {
    Emu.midlet();
  }

  /** Main menu "Sync", as the user chooses it (the manager's dialogs then block the UI thread's task). */
  static void openSync() {
    Screen main = AppConfig.getInstance().getMainScreen();
    // Returns at once without waiting for the task; the test then drives the blocking dialogs from
    // its own thread.
    AppConfig.getInstance().post(() -> {
      main.show();
      // Selects every command labelled Sync, because the loop does not stop after a match.
      for (int i = 0; i < main.getCommandCount(); i++) {
        if (main.getCommand(i).getLabel().equals("Sync")) {
          main.select(main.getCommand(i));
        }
      }
    });
  }

  static Screen dialog(String title, Screen not) throws Exception {
    // Waits for a current screen with this title that is not the given one. Passing the previous
    // dialog lets a test wait for a new dialog with the same title, as when Add Folder reopens.
    Emu.waitFor(() -> Emu.current() != not && Emu.current() != null && title.equals(Emu.current().getTitle()), title);
    return Emu.current();
  }

  /** What the user types into the current dialog's text inputs, in order. */
  static void type(String... texts) {
    Screen s = Emu.current();
    // k counts only CheckBox2 components, so texts fill the inputs in screen order and other
    // components are skipped. More inputs than texts throws ArrayIndexOutOfBoundsException.
    for (int i = 0, k = 0; i < s.getComponentCount(); i++) {
      if (s.getComponent(i) instanceof CheckBox2) {
        ((CheckBox2) s.getComponent(i)).setText(texts[k++]);
      }
    }
  }

  static List<Object> names(ListBox l) {
    List<Object> n = new ArrayList<>();
    for (int i = 0; i < l.getItems().size(); i++) {
      // Each list item is a Hashtable tree node, read through its name key.
      n.add(((Hashtable) l.getItems().get(i)).get("name"));
    }
    return n;
  }

  static Vector stored() {
    return PersistentStore.getInstance().load(STORE, SyncFolder.class);
  }

  static SyncFolder entry(String folder, String reference) {
    SyncFolder d = new SyncFolder();
    // A demo/demo entry with interval 15, medium images and original video; tests set the folder
    // and reference and change later fields.
    SyncFolder.setLogin(d, "demo");
    SyncFolder.setPassword(d, "demo");
    SyncFolder.setInterval(d, 15);
    SyncFolder.setImageScale(d, "medium");
    SyncFolder.setVideoFormat(d, "original");
    SyncFolder.setFolder(d, folder);
    SyncFolder.setRemoteReference(d, reference);
    return d;
  }

  static File folder(String name) {
    File f = new File(Emu.root(), "c/" + name);
    f.mkdirs();
    return f;
  }

  /** A manager as the program creates it: folders from the store, its sync loop running. */
  static CincopaSyncManager start(SyncFolder... folders) throws Exception {
    PersistentStore.getInstance().store(STORE, new Vector<>(Arrays.asList(folders)));
    // createInstance is private, so it is called by reflection to get the manager with its sync
    // loop, as the program makes it.
    Method create = CincopaSyncManager.class.getDeclaredMethod("createInstance");
    create.setAccessible(true);
    return (CincopaSyncManager) create.invoke(null);
  }

  static void reply(HttpExchange ex, byte[] body, int length) {
    try {
      // The declared length may exceed the body. With 100 declared and 3 written, closing ends the
      // reply short, and the resulting IOException is ignored.
      ex.sendResponseHeaders(200, length);
      ex.getResponseBody().write(body);
      ex.close();
    } catch (IOException e) {
      // a short reply: the server drops the connection
    }
  }

  interface Body {
    void run() throws Exception;
  }

  /** Runs body with the proxy pointing at a server of its own. */
  static void withServer(HttpHandler h, Body body) throws Exception {
    // Port 0 lets the system pick a free port, which is then put into http.proxyPort so the code
    // under test connects here.
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    s.createContext("/", h);
    s.start();
    String port = System.getProperty("http.proxyPort");
    System.setProperty("http.proxyPort", "" + s.getAddress().getPort());
    try {
      body.run();
    } finally {
      // Restores the previous port and stops the server even when the body fails.
      System.setProperty("http.proxyPort", port);
      s.stop(0);
    }
  }

  @Test
  void addFolderThroughTheManagerThenEditAndDelete() throws Exception {
    openSync();
    dialog("Cincopa", null);
    Emu.key(AppConfig.SOFT_LEFT); // the explanation: OK
    dialog("Add Folder", null);
    type("demo", "demo");
    Emu.key(DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, AppConfig.SOFT_LEFT); // Image Scaling: Large
    Emu.key(AppConfig.SOFT_LEFT); // Next
    dialog("Select a Directory", null);
    Emu.key(FIRE, AppConfig.SOFT_LEFT, DOWN, FIRE); // into c/, menu "New folder"
    dialog("New Folder", null);
    type("Added");
    Emu.key(AppConfig.SOFT_LEFT);
    ListBox remote = (ListBox) dialog("Select Remote Folder", null).getComponent(0);
    Emu.key(FIRE);
    // The first FIRE enters Demo and lists the parent entry and its sub-folder Live. The second
    // FIRE, on .., goes back up and lists Demo, which OK then keeps.
    assertEquals(Arrays.asList("..", "Live"), names(remote));
    Emu.key(FIRE);
    assertEquals(Arrays.asList("Demo"), names(remote));
    Emu.key(AppConfig.SOFT_LEFT); // OK
    // Waits for the manager to store the new folder, which happens only after the dialogs close.
    Emu.waitFor(() -> stored().size() == 1, "folder kept");
    SyncFolder kept = (SyncFolder) stored().elementAt(0);
    assertTrue(SyncFolder.getFolder(kept).startsWith("file:///c/Added"));
    assertEquals("music/Demo", SyncFolder.getRemoteReference(kept));
    // Image scale was chosen as Large in the dialog; the expected video format is 3gp_lowres.
    assertEquals(Arrays.asList("3gp_lowres", "large"), Arrays.asList(SyncFolder.getVideoFormat(kept), SyncFolder.getImageScale(kept)));
    File dir = new File(Emu.root(), "c/Added");
    // The first sync counts as done once outro.mp3 has content and the status is Idle again.
    Emu.waitFor(() -> new File(dir, "outro.mp3").length() > 0 && "Idle".equals(CincopaSyncManager.getStatus(CincopaSyncManager.getInstance())), "first sync");

    openSync();
    Screen manager = dialog("Cincopa", null);
    // The manager dialog shows the status as its second component.
    assertEquals("Status: Idle", ((Label) manager.getComponent(1)).getText());
    Emu.key(FIRE); // a folder row: Edit
    // Component 9 of Edit Folder is the image scaling choice, where index 2 is Large.
    assertEquals(2, ((ChoiceGroup) dialog("Edit Folder", null).getComponent(9)).getSelectedIndex()); // Large, as kept
    Emu.key(AppConfig.SOFT_RIGHT); // Cancel: the manager again
    // Passing manager makes the wait require a new Cincopa dialog, not the one that opened Edit.
    dialog("Cincopa", manager);
    Emu.key(AppConfig.SOFT_LEFT, DOWN, DOWN, DOWN, FIRE); // menu "Delete"
    // After Delete the flow returns to the main screen, and the store must then be empty.
    Emu.waitFor(() -> Emu.current() == AppConfig.getInstance().getMainScreen(), "main screen");
    assertEquals(0, stored().size());
  }

  @Test
  void emptyPasswordAsksAgainAndARefusedLoginFails() throws Exception {
    openSync();
    dialog("Cincopa", null);
    Emu.key(AppConfig.SOFT_LEFT);
    Screen first = dialog("Add Folder", null);
    // An empty password must bring up Add Folder again as a new screen, which the next dialog call
    // waits for.
    type("demo", "");
    Emu.key(AppConfig.SOFT_LEFT);
    dialog("Add Folder", first);
    type("demo", "wrong");
    Emu.key(AppConfig.SOFT_LEFT);
    // A password the server refuses ends in a Failed dialog, and its Cancel returns to the main
    // screen.
    dialog("Failed", null);
    Emu.key(AppConfig.SOFT_RIGHT); // Cancel
    Emu.waitFor(() -> Emu.current() == AppConfig.getInstance().getMainScreen(), "main screen");
  }

  @Test
  void backgroundSyncDownloadsTheRemoteFilesAndAnnouncesThem() throws Exception {
    File dir = folder("background");
    SyncFolder f = entry("file:///c/background", "music/Demo");
    // With a 15 minute interval, 900000 ms, setting lastRun 898000 ms in the past makes the folder
    // due 2000 ms from now.
    SyncFolder.setLastRun(f, System.currentTimeMillis() - 15 * 60000L + 2000); // due in 2 s
    CincopaSyncManager m = start(f);
    List<Object> heard = new Vector<>();
    // Records each announced event's source, which is the local URL of a downloaded file.
    m.addListener(e -> heard.add(e.getSource()));
    Thread.sleep(2100);
    // notify needs the monitor of m; it wakes the sync loop after the 2100 ms sleep, once the
    // folder is due.
    synchronized (m) {
      m.notify();
    }
    Emu.waitFor(() -> heard.size() == 2, "both files announced");
    assertEquals(Arrays.asList("file:///c/background/intro.mp3", "file:///c/background/outro.mp3"), heard);
    assertEquals("ID3 stub song one\n", new String(Files.readAllBytes(new File(dir, "intro.mp3").toPath())));
  }

  @Test
  void syncSkipsExistingAndUnsafeNamesAndRemovesShortAndLeftoverDownloads() throws Exception {
    File dir = folder("rules");
    // intro.mp3 already exists with other content, and partial.mp3 is the leftover that the temp
    // URL below names.
    Files.write(new File(dir, "intro.mp3").toPath(), "mine".getBytes());
    Files.write(new File(dir, "partial.mp3").toPath(), "half".getBytes());
    SyncFolder f = entry("file:///c/rules/", "my mix");
    SyncFolder.setTempUrl(f, "file:///c/rules/partial.mp3"); // left by an interrupted run
    List<String> asked = new Vector<>();
    withServer(ex -> {
      String q = ex.getRequestURI().getRawQuery();
      // Requests to any path other than /c get the file listing; content requests come to /c with
      // the file name as the whole query.
      if (!ex.getRequestURI().getPath().equals("/c")) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        String[] names = {"intro.mp3", "..", "%2e%2E", "x%2Fy.mp3", "gone.mp3", "short.mp3", "ok.mp3"};
        // Only a listing query that ends with the reference my mix, percent-encoded, gets names;
        // any other query gets an empty listing.
        names = q.endsWith("&de=my%20mix") ? names : new String[0]; // the remote folder, whole
        out.writeShort(names.length);
        for (String n : names) {
          SyncHandler.record(out, "filename", n, "content", "http://media-sync.example/c?" + n);
        }
        reply(ex, b.toByteArray(), b.size());
      } else if (asked.add(q) && q.equals("gone.mp3")) {
        ex.sendResponseHeaders(404, -1);
        ex.close();
      } else {
        // short.mp3 declares 100 bytes but receives 3, so its download comes up short; ok.mp3 gets
        // a complete 3-byte body.
        reply(ex, "abc".getBytes(), q.equals("short.mp3") ? 100 : 3);
      }
    }, () -> {
      CincopaSyncManager m = start(f);
      Emu.waitFor(() -> "Idle".equals(CincopaSyncManager.getStatus(m)), "sync pass");
    });
    // Only these three are requested: the existing intro.mp3 and the three unsafe names never are.
    assertEquals(Arrays.asList("gone.mp3", "short.mp3", "ok.mp3"), asked);
    // The temp URL is cleared once the pass ends.
    assertNull(SyncFolder.getTempUrl((SyncFolder) stored().elementAt(0)));
    String[] left = dir.list();
    Arrays.sort(left);
    // Only the untouched intro.mp3 and ok.mp3 remain; the leftover partial, the 404 and the short
    // download leave no file.
    assertArrayEquals(new String[] {"intro.mp3", "ok.mp3"}, left);
    assertEquals("mine", new String(Files.readAllBytes(new File(dir, "intro.mp3").toPath())));
  }

  @Test
  void treeReaderLinksParentsAndRefusesUnknownValueTypes() throws Exception {
    Constructor<CincopaSyncManager> c = CincopaSyncManager.class.getDeclaredConstructor();
    c.setAccessible(true);
    // Built without createInstance, so this manager only serves as the owner of the fetch calls
    // below.
    CincopaSyncManager m = c.newInstance();
    Hashtable tree = new Hashtable();
    // Outside withServer, the request goes to whatever server http.proxyPort already names, which
    // is expected to hold music/Demo/Live.
    new TreeFetchTask(m, "demo", "demo", "music", tree).run();
    assertEquals("music", tree.get("name"));
    Hashtable demo = (Hashtable) ((Vector) tree.get("children")).elementAt(0);
    Hashtable live = (Hashtable) ((Vector) demo.get("children")).elementAt(0);
    assertEquals("music/Demo/Live", live.get("reference"));
    // Child nodes keep a parent link to the node that holds them.
    assertSame(demo, live.get("parent"));
    // A 9-byte reply whose value for key name has type 9, which the reader must refuse.
    withServer(ex -> reply(ex, new byte[] {0, 1, 0, 4, 'n', 'a', 'm', 'e', 9}, 9), () -> {
      IllegalStateException e = assertThrows(IllegalStateException.class, () -> CincopaSyncManager.fetchRemoteTree(m, "demo", "demo", "music"));
      assertEquals("Tree value illegal 9 for key name", e.getMessage());
      Hashtable failed = new Hashtable();
      // run does not throw on the same reply, and it leaves the target table empty.
      new TreeFetchTask(m, "demo", "demo", "music", failed).run();
      assertTrue(failed.isEmpty());
    });
  }

  @Test
  void persistentStoreRoundTripKeepsNullsAndReplaces() throws Exception {
    PersistentStore ps = PersistentStore.getInstance();
    // A store that does not exist loads as an empty vector.
    assertTrue(ps.load("SyncTestStore", SyncFolder.class).isEmpty());
    SyncFolder a = entry("file:///c/a/", "music/Demo");
    SyncFolder.setLastRun(a, 42L);
    SyncFolder b = entry("file:///c/b/", "music");
    SyncFolder.setTempUrl(b, "file:///c/b/x.mp3");
    ps.store("SyncTestStore", new Vector<>(Arrays.asList(a, a, a)));
    // Storing again replaces the three earlier entries rather than appending to them.
    ps.store("SyncTestStore", new Vector<>(Arrays.asList(a, b)));
    Vector back = ps.load("SyncTestStore", SyncFolder.class);
    // Deleted before the asserts so that a failure does not leave the store behind.
    RecordStore.deleteRecordStore("SyncTestStore");
    assertEquals(2, back.size());
    SyncFolder a2 = (SyncFolder) back.elementAt(0);
    SyncFolder b2 = (SyncFolder) back.elementAt(1);
    // Every field survives the round trip, including the unset temp URL and audio format, which
    // come back null.
    assertEquals(Arrays.asList("demo", "demo", 15, 42L, "file:///c/a/", "medium", "original", "music/Demo", null, null),
        Arrays.asList(SyncFolder.getLogin(a2), SyncFolder.getPassword(a2), SyncFolder.getInterval(a2), SyncFolder.getLastRun(a2), SyncFolder.getFolder(a2),
            SyncFolder.getImageScale(a2), SyncFolder.getVideoFormat(a2), SyncFolder.getRemoteReference(a2), SyncFolder.getTempUrl(a2), SyncFolder.getAudioFormat(a2)));
    assertEquals("file:///c/b/x.mp3", SyncFolder.getTempUrl(b2));
  }
}
