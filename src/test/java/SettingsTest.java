/*
 * Drives the settings screen the way a user does, with key presses sent through Emu and with
 * SettingsScreen's static helpers, then checks what ends up in the record stores and in
 * StyleManager. All tests share one booted midlet and the same stores. For that reason installBlue
 * only adds what is missing, and several tests remove or reset what they changed: the Bad theme,
 * touch mode and the record store manager. themeEntries is the common probe. It reads every record
 * of the themes store as a string and sorts them, so entries such as Blue0 or selected=Wood can be
 * compared as a list.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** Settings and themes through SettingsScreen as the main menu opens it. */
class SettingsTest {
  /**
   * Key codes passed to Emu.key to move focus down and to press fire.
   */
  static final int DOWN = -2, FIRE = -5;
  /**
   * A theme file on disk that tests install under the name Blue, and that the chunking test reuses
   * as bulk content.
   */
  static final File BLUE = new File("stubs/data/themes/Blue.res");

  @BeforeAll
  static void boot() throws Exception {
    // Starts the midlet before any test runs; the tests then work on its one main screen and its
    // record stores.
    Emu.midlet();
  }

  /** Main menu "Settings", as the user opens it. */
  static SettingsScreen openSettings() throws Exception {
    Screen main = AppConfig.getInstance().getMainScreen();
    // Showing the main screen first makes the selection below act on it, whatever screen the
    // previous test left current.
    Emu.onEdt(main::show);
    Emu.select(main, -1, "Settings");
    // The screen current after the selection is expected to be the settings screen; any other kind
    // makes this cast throw.
    return (SettingsScreen) Emu.current();
  }

  /**
   * Reads the four check boxes, which sit at component indices 1 to 4 of the settings screen, into
   * a fresh array.
   */
  static boolean[] checks(SettingsScreen s) {
    boolean[] b = new boolean[4];
    for (int i = 0; i < 4; i++) {
      b[i] = ((CheckBox) s.getComponent(i + 1)).isChecked();
    }
    return b;
  }

  static List<String> themeEntries() throws Exception {
    // The second argument creates the store when it is absent; it is closed again before the
    // method returns.
    RecordStore rs = RecordStore.openRecordStore("themes", true);
    // The array is sized from getNumRecords, so the enumeration is expected to yield exactly that
    // many records.
    String[] out = new String[rs.getNumRecords()];
    javax.microedition.rms.RecordEnumeration re = rs.enumerateRecords(null, null, false);
    for (int i = 0; re.hasNextElement(); i++) {
      out[i] = new String(re.nextRecord());
    }
    rs.closeRecordStore();
    Arrays.sort(out);
    return Arrays.asList(out);
  }

  static void installBlue() throws Exception {
    // Saving only when Blue0 is absent keeps repeated calls from different tests from writing Blue
    // a second time.
    if (!themeEntries().contains("Blue0")) {
      SettingsScreen.saveThemeRecords("Blue", new FileInputStream(BLUE));
    }
  }

  @Test
  void checkBoxesAndMenuFxAreStoredAndShownAgain() throws Exception {
    // Starts Menu Fx at stored index 1, so choosing the next entry in the key sequence below must
    // give index 2.
    SettingsScreen.writeRecordData(new byte[] {1}, "menuTransition");
    SettingsScreen s = openSettings();
    boolean[] before = checks(s);
    // focus starts on the Theme choice; each box in turn, then Menu Fx: open, next entry, choose
    Emu.key(DOWN, FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE);
    // Reopening builds a new screen from storage, so each box must now show the opposite of what
    // it showed before.
    boolean[] after = checks(openSettings());
    for (int i = 0; i < 4; i++) {
      assertEquals(!before[i], after[i], "check box " + i);
    }
    assertEquals(after[0], SettingsScreen.isAutoDownloadLyrics());
    assertEquals(after[1], SettingsScreen.isAutoScrollLyrics());
    assertEquals(after[2], SettingsScreen.isCoverFlow());
    // Component 5 is the Menu Fx panel, whose ChoiceGroup sits at index 1.
    BorderPanel fx = (BorderPanel) Emu.current().getComponent(5);
    assertEquals(2, ((ChoiceGroup) fx.getComponent(1)).getSelectedIndex());
    // Index 2 must yield one non-null effect that is used for both slots of the pair.
    TransitionEffect[] fade = SettingsScreen.getTransitionEffects();
    assertNotNull(fade[0]);
    assertSame(fade[0], fade[1]);
    // Resets touch mode so later tests do not inherit it.
    SettingsScreen.setTouchEnabled(false);
  }

  @Test
  void choosingAThemeRestylesAndIsKept() throws Exception {
    installBlue();
    SettingsScreen s = openSettings();
    int blue = SettingsScreen.getThemeNames(s).indexOf("Blue");
    // Walks from the current entry down to Blue. With the choice at 1 and Blue at 3, FIRE opens
    // the list, two DOWNs reach Blue and the last FIRE picks it. The loop only works when Blue
    // lies below the current entry.
    int at = SettingsScreen.getThemeSelector(s).selectedIndex();
    Emu.key(FIRE);
    for (int i = at; i < blue; i++) {
      Emu.key(DOWN);
    }
    Emu.key(FIRE);
    assertEquals("Blue", SettingsScreen.getSelectedTheme());
    // The Title background must now be Blue's colour, which shows the theme was applied and not
    // only stored.
    assertEquals(0x203870, StyleManager.getInstance().getStyle("Title").getBgColor());
    SettingsScreen again = openSettings();
    // A fresh screen must preselect Blue, so the choice was persisted.
    assertEquals(blue, SettingsScreen.getThemeSelector(again).selectedIndex());
    Emu.onEdt(() -> SettingsScreen.applySelectedTheme(again, "Wood"));
    assertEquals(0x5c3a1a, StyleManager.getInstance().getStyle("Title").getBgColor());
    // These bytes are not a theme, so applying them must leave both the selected name and the
    // styles at Wood.
    SettingsScreen.saveThemeRecords("Bad", new ByteArrayInputStream("no theme".getBytes()));
    Emu.onEdt(() -> SettingsScreen.applySelectedTheme(again, "Bad")); // does not load
    assertEquals("Wood", SettingsScreen.getSelectedTheme());
    assertEquals(0x5c3a1a, StyleManager.getInstance().getStyle("Title").getBgColor());
    // Removes the bad records so other tests do not meet a theme that fails to load.
    SettingsScreen.removeThemeRecords(again, "Bad");
  }

  @Test
  void moreThemesListsPreviewsDownloadsAndRefreshes() throws Exception {
    SettingsScreen s = openSettings();
    Emu.onEdt(() -> {
      // Removing Blue first lets the remote list offer it; rebuildLayout brings the open screen in
      // line with the stores.
      SettingsScreen.removeThemeRecords(s, "Blue");
      SettingsScreen.rebuildLayout(s);
    });
    // Opens the soft menu and takes its second entry, which is expected to open the ThemeHost
    // screen.
    Emu.key(AppConfig.SOFT_LEFT, DOWN, FIRE);
    ThemeHost host = (ThemeHost) Emu.current();
    ListBox list = (ListBox) host.getComponent(0);
    assertEquals("Blue", list.getSelectedItem());
    // A preview at least 48 wide must be shown for the selected entry.
    assertTrue(host.getComponent(1).getPreferredWidth() >= 48, "preview shown");
    // Dropping an item from the list model lets the Refresh below prove that it reloads the list.
    list.getItems().remove(0);
    Emu.key(AppConfig.SOFT_LEFT, DOWN, FIRE); // Refresh
    assertEquals(1, list.getItems().size());
    Emu.key(AppConfig.SOFT_LEFT, FIRE); // Download
    // The download ends by returning to the same SettingsScreen instance s; the test waits for
    // that before checking the stores.
    Emu.waitFor(() -> Emu.current() == s, "back in Settings");
    assertTrue(SettingsScreen.getThemeNames(s).contains("Blue"));
    assertTrue(themeEntries().contains("Blue0"));
    assertNotNull(SettingsScreen.loadTheme("Blue").getTheme("Blue"));
  }

  @Test
  void deleteThemeRemovesTheSelectedDownloadedTheme() throws Exception {
    installBlue();
    SettingsScreen.saveThemeRecords("BlueSky", new FileInputStream(BLUE)); // its name holds Blue's
    SettingsScreen s = openSettings();
    Emu.onEdt(() -> {
      SettingsScreen.applySelectedTheme(s, "Blue");
      SettingsScreen.rebuildLayout(s);
    });
    Emu.key(AppConfig.SOFT_LEFT, FIRE); // Delete Theme
    // Deleting must remove only Blue: its themes entry, its Blue0 store and the selection. BlueSky
    // holds the same file's content and stays loadable.
    assertFalse(SettingsScreen.getThemeNames(s).contains("Blue"));
    assertFalse(themeEntries().contains("Blue0"));
    assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("Blue0"));
    assertEquals("Wood", SettingsScreen.getSelectedTheme(), "falls back to the built-in theme");
    assertTrue(themeEntries().contains("BlueSky0"));
    assertNotNull(SettingsScreen.loadTheme("BlueSky").getTheme("Blue"));
  }

  @Test
  void themeIsChunkedAcrossStoresAndLoadsBack() throws Exception {
    Common emu = (Common) MIDletBridge.getMicroEmulator();
    RecordStoreManager old = emu.getRecordStoreManager();
    // Every store now reports 2048 bytes free, which forces a theme of about 5000 bytes to be
    // split.
    emu.setRecordStoreManager(new MemoryRecordStoreManager() {
      public int getSizeAvailable(RecordStoreImpl rs) {
        return 2048;
      }
    });
    try {
      StringBuilder text = new StringBuilder(new String(Files.readAllBytes(BLUE.toPath()), "UTF-8"));
      // Pads with comment lines to at least 5000 characters, so at 2048 bytes per store the theme
      // needs three stores, Big0 to Big2.
      while (text.length() < 5000) {
        text.append("# padding\n");
      }
      byte[] big = text.toString().getBytes("UTF-8");
      SettingsScreen.saveThemeRecords("Big", new ByteArrayInputStream(big));
      // Only one themes entry is written, and it names the last chunk store, Big2.
      assertEquals(Arrays.asList("Big2"), themeEntries());
      List<String> stores = Arrays.asList(RecordStore.listRecordStores());
      assertTrue(stores.containsAll(Arrays.asList("Big0", "Big1", "Big2")) && !stores.contains("Big3"), "" + stores);
      ThemeData t = SettingsScreen.loadTheme("Big");
      // Loading joins the chunks again; a value from Blue's theme proves the content survived the
      // split.
      assertEquals("3050a0", t.getTheme("Blue").get("selBgColor"));
      // Delivers all of the big theme and then fails, as a connection dropped mid-download would.
      InputStream cut = new SequenceInputStream(new ByteArrayInputStream(big), new InputStream() {
        public int read() throws IOException {
          throw new IOException("connection lost");
        }
      });
      assertThrows(IOException.class, () -> SettingsScreen.saveThemeRecords("Cut", cut));
      // A failed save must delete the Cut stores it had already written and add no themes entry.
      assertFalse(String.join(",", RecordStore.listRecordStores()).contains("Cut"), "partial stores removed");
      assertEquals(Arrays.asList("Big2"), themeEntries());
    } finally {
      // Restores the original manager even when an assertion fails, since the other tests rely on
      // it.
      emu.setRecordStoreManager(old);
    }
  }

  @Test
  void selectedEntryIsStoredOnceWithWoodAsDefault() throws Exception {
    SettingsScreen s = openSettings();
    // With the themes store gone there is no selection, so getSelectedTheme must fall back to Wood
    // and write that default as the only entry.
    RecordStore.deleteRecordStore("themes");
    assertEquals("Wood", SettingsScreen.getSelectedTheme());
    assertEquals(Arrays.asList("selected=Wood"), themeEntries());
    installBlue();
    // Switching to Blue and back must replace the selected entry rather than add one, leaving
    // Blue0 and a single selected=Wood.
    Emu.onEdt(() -> {
      SettingsScreen.applySelectedTheme(s, "Blue");
      SettingsScreen.applySelectedTheme(s, "Wood");
    });
    assertEquals(Arrays.asList("Blue0", "selected=Wood"), themeEntries());
  }

  @Test
  void storedIndexGivesItsMenuTransition() {
    // Index 0 gives two null effects; index 3 gives two different non-null effects.
    SettingsScreen.writeRecordData(new byte[] {0}, "menuTransition");
    assertArrayEquals(new TransitionEffect[2], SettingsScreen.getTransitionEffects());
    SettingsScreen.writeRecordData(new byte[] {3}, "menuTransition");
    TransitionEffect[] drawer = SettingsScreen.getTransitionEffects();
    assertNotNull(drawer[0]);
    assertNotSame(drawer[0], drawer[1]);
  }

  @Test
  void touchWidensThePaddingWhenAThemeIsApplied() {
    // Padding is set when a theme is applied, so the theme is applied again after each change of
    // touch mode. Touch widens the SoftButton padding from {1,1,3,3} to {8,8,6,6}.
    SettingsScreen.setTouchEnabled(true);
    SettingsScreen.applyThemeStyle(SettingsScreen.loadTheme("Wood"));
    assertArrayEquals(new int[] {8, 8, 6, 6}, StyleManager.getInstance().getStyle("SoftButton").padding);
    SettingsScreen.setTouchEnabled(false);
    SettingsScreen.applyThemeStyle(SettingsScreen.loadTheme("Wood"));
    assertArrayEquals(new int[] {1, 1, 3, 3}, StyleManager.getInstance().getStyle("SoftButton").padding);
  }
}
