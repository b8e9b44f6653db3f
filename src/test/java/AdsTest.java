/*
 * Drives the ad manager inside the booted emulator: banner display, the ad browser and ad log, a
 * refresh sync against the stub server, refused registration, cover download and the stored cover
 * kinds, the ad entry byte format, ad picking and URL encoding. All tests share one AdManager
 * singleton and its record stores, so they reset what they rely on with Emu.drop and
 * clearLayoutAds. The helpers read the stores directly: adLog walks record ids, and coverStore
 * parses the coverIndex record to find where each cover is kept.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Ads, registration and album covers and the rules they rest on. */
class AdsTest {
  /**
   * The singleton, set once in boot and shared by every test.
   */
  static AdManager adm;

  @BeforeAll
  static void boot() throws Exception {
    Emu.midlet();
    adm = AdManager.getInstance();
    SettingsScreen.setLastAdDownloadDate(System.currentTimeMillis()); // no "fresh ads" prompt
    AdManager.setRefreshPending(adm, false); // other areas may have asked for a sync
  }

  @Test
  void bannerBrowseOpenAndSync() throws Exception {
    // A pending layout ad (type 3) would otherwise be picked before the bundled banner this test
    // waits for.
    clearLayoutAds();
    // Starting from an empty log puts the view of the bundled banner at index 0.
    Emu.drop("AdLog");
    Screen s = Emu.current();
    assertFalse(s instanceof Dialog);
    // With no banner set, the manager has to produce one. wake() in the wait condition nudges its
    // waiting thread on every poll.
    Emu.onEdt(() -> s.setBanner(null));
    Emu.waitFor(() -> wake() && s.getBanner() != null, "bundled banner");
    assertTrue(adLog().get(0).isView(), "view logged");

    Emu.select(s, -1, "Browse Ads...");
    Emu.waitFor(() -> Emu.current() instanceof Dialog, "banners or splash");
    Emu.key(AppConfig.SOFT_LEFT); // Banners
    // The ad browser is recognised by its six components.
    Emu.waitFor(() -> Emu.current().size() == 6, "ad browser");
    Emu.select(Emu.current(), -1, "Ad Log");
    Emu.waitFor(() -> find(Emu.current(), ListBox.class) != null, "ad log");
    ListBox lb = find(Emu.current(), ListBox.class);
    assertTrue(lb.getItems().get(0).toString().endsWith(" - view"));
    Emu.key(-5); // FIRE shows the entry below the list
    assertEquals(lb.getSelectedItem(), find(Emu.current(), TextField.class).getText());
    Emu.key(AppConfig.SOFT_LEFT); // OK
    Emu.waitFor(() -> Emu.current() == s, "log closed");

    Emu.select(s, -1, "Open Ad");
    List<TrackRecord> log = adLog();
    // Open Ad appends a click, so the newest entry is not a view.
    assertFalse(log.get(log.size() - 1).isView(), "click logged");
    assertNotNull(AdManager.getAdUrl(adm));

    Emu.select(s, -1, "Browse Ads...");
    Emu.waitFor(() -> Emu.current() instanceof Dialog, "banners or splash");
    Emu.key(AppConfig.SOFT_LEFT);
    Emu.waitFor(() -> Emu.current().size() == 6, "ad browser");
    // Kept so the new banner can be detected by identity rather than content.
    Image before = s.getBanner();
    Emu.select(Emu.current(), -1, "Refresh Ads");
    // the sync uploads the log, renders the stand-in's layout ad, and it is shown and logged
    // (no polling of the stores meanwhile: the emulator's RMS does not count opens)
    Emu.waitFor(() -> s.getBanner() != before, "layout banner");
    // An empty UI-thread task waits until the work queued with the banner change has run.
    Emu.onEdt(() -> {});
    int w = AppConfig.getInstance().getScreenWidth();
    // Layout banners are a quarter of the screen width high. A 176-pixel-wide screen gives 44.
    assertEquals(w / 4, s.getBanner().getHeight());
    // The stub server records the uploaded log events, and both the earlier click and view must be
    // among them.
    assertTrue(AdHandler.EVENTS.stream().anyMatch(e -> e.contains("action=click")));
    assertTrue(AdHandler.EVENTS.stream().anyMatch(e -> e.contains("action=view")));
    // After the sync, the first log entry is the view of the layout ad.
    assertEquals(3, adLog().get(0).getAdType());
    assertFalse(SettingsScreen.getAdServerUser().isEmpty());
    assertNotEquals(3, adm.getAd(true).getType(), "layout ad shown once");
  }

  @Test
  void registrationRefused() throws Exception {
    // The register dialog is opened from a daemon thread so the test thread stays free to type
    // into it.
    Emu.async(adm::showRegisterDialog);
    Emu.waitFor(() -> find(Emu.current(), CheckBox2.class) != null, "register dialog");
    CheckBox2 cb = find(Emu.current(), CheckBox2.class);
    BorderPanel bp = (BorderPanel) cb.getParent();
    // The panel's component count is the baseline. A code that is rejected outright must not add
    // any status label.
    int n = bp.getComponentCount();
    for (String bad : new String[] {"", "12345", "98765432109876"}) {
      type(cb, bad);
      assertEquals(n, bp.getComponentCount(), "no change for " + bad);
    }
    type(cb, "9876543217"); // decodes
    // The stub server refuses activation, and the refusal shows up as a label after the connecting
    // label.
    Emu.waitFor(() -> labels(bp).contains("Activation refused"), "refusal");
    assertTrue(labels(bp).contains("Connecting for activation..."));
    assertFalse(adm.isRegistered());
    // A refused activation leaves no registration store behind.
    assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("registration"));
    Emu.key(AppConfig.SOFT_LEFT); // Ad Mode
    Emu.waitFor(() -> !(Emu.current() instanceof Dialog), "dialog closed");
    // Choosing Ad Mode stores 1 as the first byte of the advertisingMode setting.
    assertEquals(1, first("advertisingMode")[0]);
  }

  @Test
  void coverDownload() throws Exception {
    Emu.onEdt(() -> adm.showWaitAndRun("Some Artist", "Some Album", "ads-cover"));
    // Done only when the wait dialog has closed and the key no longer reports the default cover.
    Emu.waitFor(() -> !(Emu.current() instanceof Dialog) && !adm.isDefaultCover("ads-cover"), "cover");
    byte[] served = Files.readAllBytes(new File("stubs/data/covers/default.png").toPath());
    assertEquals(96, adm.getCover("ads-cover").getWidth());
    Image note = MajiPlayerMidlet.getIcon("music-note.png");
    // The scaled cover is sized to the music-note icon.
    assertEquals(note.getWidth(), adm.getScaledCover("ads-cover").getWidth());
    byte[] rec = first(coverStore("ads-cover"));
    assertEquals(3, rec[0]);
    // A kind-3 record holds the served bytes as they are, after a 5-byte header whose first byte
    // is the kind.
    assertEquals(served.length, rec.length - 5);
  }

  @Test
  void coverKindsSaveAndLoad() throws Exception {
    Image note = MajiPlayerMidlet.getIcon("music-note.png");
    int w = note.getWidth(), h = note.getHeight();
    // A key that was never saved counts as the default cover.
    assertTrue(adm.isDefaultCover("ads-none"));
    // up to 8096 bytes: kept as given (3)
    adm.saveCover("ads-k3", null, Files.readAllBytes(new File("stubs/data/covers/default.png").toPath()));
    assertEquals(3, first(coverStore("ads-k3"))[0]);
    assertEquals(96, adm.getCover("ads-k3").getHeight());
    // larger: scaled to the placeholder size and stored as PNG (1), pixels kept
    byte[] big = noisePng();
    Thread.sleep(3);
    adm.saveCover("ads-k1", null, big);
    assertEquals(1, first(coverStore("ads-k1"))[0]);
    Image png = adm.getCover("ads-k1");
    assertTrue(png instanceof PngImage);
    // Expected pixels come from scaling the source itself to the icon size. Only the RGB bits are
    // compared, so alpha differences are ignored.
    int[] want = Image.create(big, 0, big.length).scale(w, h).getRgb();
    int[] got = png.getRgb();
    for (int i = 0; i < want.length; i++) assertEquals(want[i] & 0xffffff, got[i] & 0xffffff);
    // RGB555 shorts (2)
    Thread.sleep(3);
    adm.saveCover("ads-k2", null, big);
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // A kind-2 record is built by hand: the kind byte, the pixel count, then one RGB555 short per
    // pixel. The first pixel is 0x7fff and the rest 0x7c00.
    DataOutputStream d = new DataOutputStream(b);
    d.writeByte(2);
    d.writeInt(w * h);
    for (int i = 0; i < w * h; i++) d.writeShort(i == 0 ? 0x7fff : 0x7c00);
    RecordStore rs = RecordStore.openRecordStore(coverStore("ads-k2"), false);
    // This overwrites the only record of the k2 cover store, so the next load decodes the
    // hand-built pixels.
    rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), b.toByteArray(), 0, b.size());
    rs.closeRecordStore();
    int[] rgb = adm.getCover("ads-k2").getRgb();
    // 0x7fff has all three 5-bit channels full and loads as white. 0x7c00 sets only the top
    // channel and loads as pure red.
    assertEquals(0xffffff, rgb[0] & 0xffffff);
    assertEquals(0xff0000, rgb[1] & 0xffffff);
  }

  @Test
  void adEntryFormat() throws Exception {
    // The fields are written in the order readFrom expects: type, a flag, URL, data length and
    // bytes, two ints, start and end times, an ad-id flag with no id, and a code flag followed by
    // the code.
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeByte(2);
    d.writeBoolean(true);
    d.writeUTF("http://x/");
    d.writeInt(3);
    d.write(new byte[] {1, 2, 3});
    d.writeInt(176);
    d.writeInt(59);
    d.writeLong(10);
    d.writeLong(20);
    d.writeBoolean(false); // no ad id
    d.writeBoolean(true);
    d.writeUTF("code");
    AdEntry e = new AdEntry();
    e.readFrom(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
    assertEquals("http://x/", e.getUrl());
    assertArrayEquals(new byte[] {1, 2, 3}, e.getData());
    assertEquals(10, e.getStartTime());
    assertEquals(20, e.getEndTime());
    assertNull(e.getAdId());
    assertEquals("code", e.getAdCode());
    // toBytes reproduces the exact input bytes, so the format round-trips.
    assertArrayEquals(b.toByteArray(), e.toBytes());
  }

  @Test
  void adLogRecordAsLogged() throws Exception {
    // On a fresh store the logged record gets id 1.
    Emu.drop("AdLog");
    adm.logAdEvent(new TrackRecord(0, false, null, 42L, "code", false, (byte) 2));
    TrackRecord t = adLog().get(0);
    assertEquals(1, t.getId()); // the record id
    assertFalse(t.isBanner());
    assertNull(t.getAdId());
    assertEquals(42L, t.getTime());
    assertEquals("code", t.getAdCode());
    assertFalse(t.isView());
    assertEquals(2, t.getAdType());
  }

  @Test
  void pickAdBundledAndOutsideWindow() throws Exception {
    clearLayoutAds();
    Emu.drop("bannerCache");
    AdEntry e = adm.getAd(true); // empty cache: the bundled ads fill it
    assertEquals(2, e.getType());
    // The bundled banner decodes to a 176-pixel-wide image.
    assertEquals(176, adm.decodeAdImage(e).getWidth());
    // an ad outside its validity window (no start time) is still shown after three retries
    AdEntry old = new AdEntry();
    old.setType((byte) 2);
    old.setUrl("http://old/");
    old.setData(e.getData());
    // The cache is emptied again so the hand-written entry is the only candidate.
    Emu.drop("bannerCache");
    RecordStore rs = RecordStore.openRecordStore("bannerCache", true);
    byte[] rec = old.toBytes();
    rs.addRecord(rec, 0, rec.length);
    rs.closeRecordStore();
    assertEquals("http://old/", adm.getAd(true).getUrl());
    // The ad URL follows the ad that was just picked.
    assertEquals("http://old/", AdManager.getAdUrl(adm));
    // Removes the out-of-window entry so later picks start from an empty cache.
    Emu.drop("bannerCache");
  }

  @Test
  void urlEncode() {
    // The slash, space and ampersand become lowercase hex escapes, while the dot, tilde,
    // underscore and hyphen stay as they are.
    assertEquals("AC%2fDC%20%26%20Co.~_-", AdManager.urlEncode("AC/DC & Co.~_-"));
    assertEquals("a%0ab", AdManager.urlEncode("a\nb"));
    assertNull(AdManager.urlEncode(null));
  }

  // helpers

  static boolean wake() {
    // notify needs the manager's monitor, otherwise it throws IllegalMonitorStateException.
    // Returning true lets the call sit inside a waitFor condition.
    synchronized (adm) {
      adm.notify();
    }
    return true;
  }

  /** Layout ads are picked first until shown once; showing them is logged like this. */
  static void clearLayoutAds() {
    for (boolean banner : new boolean[] {true, false}) {
      AdEntry e = adm.getAd(banner);
      // Only type-3 entries are logged. The sixth argument, true, marks the record as a view.
      if (e != null && e.getType() == 3) adm.logAdEvent(new TrackRecord(0, banner, null, 0, null, true, (byte) 3));
    }
  }

  /** What the code box's editor does after the user typed. */
  static void type(CheckBox2 cb, String text) throws Exception {
    Emu.onEdt(() -> {
      cb.setText(text);
      // Runs the listener directly on the code box and its parent panel, as the editor would after
      // input.
      new ActivationListener(adm, cb, (BorderPanel) cb.getParent()).actionPerformed(new ActionEvent(cb));
    });
  }

  @SuppressWarnings("unchecked")
  static <T> T find(Displayable d, Class<T> c) {
    // Depth-first search: returns the node itself when it matches, otherwise the first match among
    // its children, or null.
    if (c.isInstance(d)) return (T) d;
    for (int i = 0; d != null && i < d.getChildCount(); i++) {
      T t = find(d.getChild(i), c);
      if (t != null) return t;
    }
    return null;
  }

  static List<String> labels(BorderPanel bp) {
    List<String> l = new ArrayList<>();
    for (int i = 0; i < bp.getComponentCount(); i++) {
      // Collects label texts in component order and skips every other kind of component.
      if (bp.getComponent(i) instanceof Label) l.add(((Label) bp.getComponent(i)).getText());
    }
    return l;
  }

  static byte[] first(String store) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(store, false);
    try {
      // Returns the first record in the store's enumeration order. The store is closed even when
      // reading fails.
      return rs.enumerateRecords(null, null, false).nextRecord();
    } finally {
      rs.closeRecordStore();
    }
  }

  static List<TrackRecord> adLog() {
    List<TrackRecord> l = new ArrayList<>();
    try {
      // Opened with create so that a missing log yields an empty list.
      RecordStore rs = RecordStore.openRecordStore("AdLog", true);
      for (int id = 1; id < rs.getNextRecordID(); id++) {
        try {
          // Ids of deleted records throw and are skipped, so the list holds only the live records
          // in id order.
          l.add(TrackRecord.read(new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)))));
        } catch (Exception gone) {
        }
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return l;
  }

  static String coverStore(String key) throws Exception {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(first("coverIndex")));
    // The coverIndex record is a count followed by that many key and store-name UTF pairs. A key
    // that is absent fails the test.
    for (int i = in.readInt(); i > 0; i--) {
      String k = in.readUTF(), store = in.readUTF();
      if (k.equals(key)) return store;
    }
    throw new AssertionError("no cover " + key);
  }

  static byte[] noisePng() throws Exception {
    BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
    // A fixed seed gives the same image on every run. Random pixels barely compress, so the PNG
    // goes past the 8096-byte limit asserted below.
    Random r = new Random(1);
    for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, r.nextInt());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    assertTrue(out.size() > 8096);
    return out.toByteArray();
  }
}
