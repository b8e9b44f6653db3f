/*
 * Runs the application's ad-supported mode, its registration check and its album cover storage,
 * keeping all of them in MIDP record stores. A single instance is built when the class loads: it
 * reads the cover index and starts a background thread. That thread wakes every 100 seconds, or
 * sooner on notify. While the device is unregistered it uploads logged ad views and clicks,
 * downloads fresh banner and splash ads into local caches, and passes a banner to the current
 * screen. UI code picks ads through pickAd and logs events through logAdEvent, and the
 * registration dialog checks an activation code against a code derived from the device's IMEI.
 * Each cover lives in its own record store, found through a persisted index and cached in memory
 * behind weak references.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Extends Command so the same object can sit in a screen's menu as the Register item, and
 * implements Runnable for the background ad loop started in the constructor. The loop and UI
 * callers share plain fields, and wait/notify on this instance is used only to wake the loop
 * early.
 */
final class AdManager extends Command implements Runnable {
    /**
     * Image rendered from the layout ad fetched by syncAds. decodeAdImage returns it for type 3
     * ads and drops it once both bannerAd and splashAd are cleared.
     */
    private Image adImage;
    /**
     * Set by requestRefresh and by a successful fetchThemeList; while it is true, each loop pass
     * runs syncAds.
     */
    private boolean updatePending = false;
    /**
     * Set by promptDownloadIfStale and by the Refresh Ads choice in browseAds. It forces syncAds
     * to run and to reload both ad caches, and it makes a failed sync show an alert and try again.
     */
    private boolean downloadRequested;
    /**
     * Set by requestCacheRefresh, and by logAdEvent when the last download is over a week old or
     * the log holds over 50 records; it makes syncAds reload the caches.
     */
    private boolean cacheStale;
    /**
     * Maps a trimmed cover key to the name of the record store holding that cover; persisted as
     * the single record of the coverIndex store.
     */
    private Hashtable coverKeys = new Hashtable();
    /**
     * Maps a trimmed cover key to a WeakReference to its decoded Image, so covers can be reclaimed
     * under memory pressure and read back from their store.
     */
    private Hashtable coverCache = new Hashtable();
    /**
     * Layout ad from syncAds, held by both this field and splashAd. logAdEvent clears the matching
     * field after a type 3 event, so pickAd then falls back to the cache for that slot.
     */
    private AdEntry splashAd;
    private AdEntry bannerAd;
    /**
     * This field and the next four hold the ad last picked or browsed, so the open-ad and logging
     * paths can refer to it. They are set by pickAd, browseAds and the static setters below.
     */
    private byte adType;
    private String adUrl;
    private boolean bannerMode;
    private String adId;
    private String adCode;
    /**
     * Returned for any cover that is missing or fails to load; its size also fixes the dimensions
     * covers are scaled to, stored at and decoded with.
     */
    private Image placeholderImage;
    /**
     * System property names tried in order by readImei; the first value longer than ten characters
     * is used.
     */
    private static final String[] imeiKeys = {
        "phone.imei", "com.nokia.IMEI", "com.sonyericsson.imei", "com.nokia.mid.imei", "IMEI", "com.motorola.IMEI", "com.samsung.imei", "com.siemens.imei"
    };
    /**
     * Decoded activation code; the device counts as registered when this starts with V.
     */
    private String registrationKey;
    /**
     * Cleared on the first isRegistered call, so the registration store is read once per run;
     * completeRegistration later sets registrationKey directly.
     */
    private boolean registrationUnchecked = true;
    /**
     * Created during class initialisation, so the cover index is read and the background thread
     * starts as soon as the class is first used.
     */
    private static final AdManager instance = new AdManager();
    /**
     * Activation keys already accepted by tryActivate in this session, so the same key is not sent
     * for activation twice.
     */
    private Vector activatedCodes;

    /**
     * Reads the cover index before starting the background thread. The index holds an int count
     * followed by that many pairs of UTF strings, cover key then store name, as written by
     * saveCover. If the index can't be read, coverKeys stays partly or wholly empty and those
     * covers show the placeholder.
     */
    private AdManager() {
        super("Register", MajiPlayerMidlet.getIcon("about.png"));

        placeholderImage = MajiPlayerMidlet.getIcon("music-note.png");

        RecordStore rs = null;
        RecordEnumeration re = null;

        // fetch existing cover keys from the record store
        try {
            // Opened with create set, so on a first run an empty store is made and the read is
            // skipped.
            rs = RecordStore.openRecordStore("coverIndex", true);
            if((rs != null) && (rs.getNumRecords() > 0)) {
                re = rs.enumerateRecords(null, null, false);
                if(re.hasNextElement()) {
                    byte[] index = re.nextRecord();
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(index));
                    int count = dis.readInt();
                    for(int i=0; i<count; i++) {
                        coverKeys.put(dis.readUTF(), dis.readUTF());
                    }
                    dis.close();
                }
                re.destroy();
            }
            rs.closeRecordStore();
        } catch(Throwable t) {
            t.printStackTrace();
            closeQuietly(re);
            closeQuietly(rs);
        }

        // The loop's first step is a wait, so it does nothing for up to 100 seconds unless
        // notified.
        new Thread(this).start();
    }

    /**
     * Only sets the flag; nothing here notifies the thread, so the reload happens on a later loop
     * pass in which syncAds runs.
     */
    public final void requestCacheRefresh() {
        cacheStale = true;
    }

    public final void requestRefresh() {
        updatePending = true;
    }

    /**
     * Loops forever. Each pass waits up to 100000 ms, or until notified; then, for unregistered
     * devices only, it checks the banner cache, syncs with the server when asked and hands a
     * banner to the current screen. Any exception is printed and the loop carries on.
     */
    public final void run() {
        while(true) {
            try {
                synchronized(this) {
                    wait(100000);
                }

                if(!isRegistered()) {

                    // openAdStore seeds an empty cache with two bundled entries, so this count is
                    // zero only when the store can't be opened or seeded; the user may then be
                    // asked to download ads.
                    if(countAds(true) == 0) {
                        promptDownloadIfStale();
                    }

                    // send the ad log and fetch fresh ads from the server
                    if(updatePending || downloadRequested) {
                        syncAds();
                    }

                    // show a banner ad on the current screen unless a dialog is up
                    Screen s;
                    AdEntry e;
                    // Checked again because syncAds can take a while, and completeRegistration can
                    // set registrationKey on another thread in the meantime.
                    if(!isRegistered()) {
                        e = pickAd(true, 0);

                        // Dialogs are skipped so a banner is not placed over a prompt; the screen
                        // is fetched only when an ad was picked.
                        if((e != null) && ((s = AppConfig.getInstance().getCurrentScreen()) != null) && !(s instanceof Dialog)) {
                            new AdLoadTask(this, e, s);
                        }
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }


    /**
     * Runs three stages in order. It uploads each logged ad event and deletes it once the server
     * replies, fetches and renders a layout ad if none is held, and reloads both ad caches when
     * asked. A failure in any stage skips the later ones. With downloadRequested set, a failure
     * shows an alert and then calls this method again.
     */
    private void syncAds() {
        try {
            HttpConnection hc = null;
            RecordStore rs = null;
            RecordEnumeration re = null;
            DataInputStream in = null;
            try {
                rs = RecordStore.openRecordStore("AdLog", true);
                // Record ids are collected and the enumeration destroyed before any deletion, so
                // the deletes below don't disturb the walk.
                int[] ids = new int[rs.getNumRecords()];
                re = rs.enumerateRecords(null, null, false);
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = re.nextRecordId();
                }
                re.destroy();
                re = null;

                for (int i = 0; i < ids.length; i++) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(ids[i]));
                    DataInputStream dis = new DataInputStream(bais);
                    TrackRecord tr = TrackRecord.read(dis);

                    String action;
                    // Each event goes out as a GET carrying the server user, the logged ad id, the
                    // ad type, the record id set by logAdEvent, the event time, the ad code and
                    // whether it was a view or a click.
                    if(tr.isView()) {
                        action = "view";
                    } else {
                        action = "click";
                    }

                    String url = "http://service.example/AppServer/";
                    hc = (HttpConnection) Connector.open(url + "AdServer?m=acc2&u=" + SettingsScreen.getAdServerUser() +
                            "&logId=" + tr.getAdId() + "&net=" + tr.getAdType() + "&eventId=" + tr.getId() + "&time=" + tr.getTime() +
                            "&adId=" + tr.getAdCode() + "&action=" + action + "&appVersion=" + 7, Connector.READ);
                    in = hc.openDataInputStream();

                    // the server's reply is read and ignored
                    in.readUTF();
                    in.close();
                    bais.close();
                    dis.close();
                    hc.close();
                    hc = null;
                    in = null;
                    // Deleted only after the reply was read, so an event whose upload fails stays
                    // in the log for the next pass.
                    rs.deleteRecord(ids[i]);
                }

                rs.closeRecordStore();
            } catch(Throwable t) {
                closeQuietly(hc);
                closeQuietly(rs);
                closeQuietly(re);
                closeQuietly(in);
                // Closes whatever is still open and rethrows, so the outer handler decides whether
                // to retry. hc and in are reset after each upload, so only the failing upload's
                // resources get closed.
                throw t;
            }

            // initial download of ads
            if ((splashAd == null) && (bannerAd == null)) {
                int width = AppConfig.getInstance().getScreenWidth();

                // Asks for a banner as wide as the screen and a quarter of that high, e.g. 240
                // wide gives h=60. A leading false in the reply means no ad is offered.
                DataInputStream dis = Connector.openDataInputStream("http://service.example/AppServer/AdServer" +
                        "?ol=1&m=ads&u=" + SettingsScreen.getAdServerUser() + "&w=" + width + "&h=" + (width / 4) +
                        "&appVersion=" + 7);
                try {
                    if (dis.readBoolean()) {
                        AdEntry a = new AdEntry();
                        a.readFrom(dis);
                        dis.close();
                        // The payload is decoded as text with the default charset and passed to
                        // findStyle to build a Layout. The Layout is painted once into an image of
                        // its preferred size, and later showings reuse that bitmap.
                        String xml = new String(a.getData());
                        // render the ad layout into an image

                        Theme2 t = new ThemeContext(this);
                        Layout style = new Layout(t, t.findStyle(xml));
                        style.setWidth(style.getPreferredWidth());
                        style.setHeight(style.getPreferredHeight());
                        Image adImg = Image.create(style.getWidth(), style.getHeight(), 0xffffffff);
                        style.getStyle().setAlpha(255, false);
                        style.paint(adImg.getGraphics(), true);


                        // The rendered image is stored before the entry is published to both
                        // slots.
                        adImage = adImg;
                        bannerAd = a;
                        splashAd = a;
                    } else {
                        dis.close();
                    }
                } finally {
                    closeQuietly(dis);
                }
            }

            // refresh the ad caches
            if (cacheStale || downloadRequested) {
                refreshAdCache(true);
                refreshAdCache(false);
                SettingsScreen.setLastAdDownloadDate(System.currentTimeMillis());
                cacheStale = false;
            }
            // Cleared after every pass that reaches this line, whether or not the caches were
            // reloaded.
            downloadRequested = false;
        } catch(Exception ex) {
            ex.printStackTrace();
            if(downloadRequested) {
                Dialog.alert("Error", "Failed to connect to the ad server, you must download fresh ads at least once a week!", "Retry", null);
                syncAds();
                return;
            }
            updatePending = false;
        }
    }

    /**
     * Called when this object is chosen as the Register command added by addAdMenuItems.
     */
    public final void actionPerformed(ActionEvent evt) {
        showRegisterDialog();
    }

    public static AdManager getInstance() {
        return instance;
    }

    /**
     * Builds the dialog only on the UI thread; other threads post a RegisterTask through AppConfig
     * instead. The dialog shows the device code, and the checkbox listener handles activation.
     * Choosing Ad Mode turns advertising mode on. After either choice, the user is asked for an ad
     * download if the last one is over a week old.
     */
    public final void showRegisterDialog() {
        if(AppConfig.getInstance().isUiThread()) {
            if(!isRegistered()) {
                BorderPanel bp = new BorderPanel(new Palette(2));
                TextField tf = new TextField("Register at\nhttp://service.example", 2, 80);
                tf.setFocusable(false);
                tf.setEnabled(false);
                tf.getStyle().setPadding(0, 0, 2, 2);
                tf.getStyle().setBorder(null);
                tf.getStyle().setAlpha(0, false);
                bp.add(tf);
                Label l = new Label("Code");
                l.getStyle().setPadding(1, 1, 2, 2);
                bp.add(l);
                // Shown as a focusable label so the user can read out the code to register with.
                l = new Label(getDeviceCode());
                l.getStyle().setPadding(1, 1, 2, 2);
                l.setFocusable(true);
                bp.add(l);
                l = new Label("Registration");
                l.getStyle().setPadding(1, 1, 2, 2);
                bp.add(l);
                CheckBox2 cb = new CheckBox2();
                cb.getStyle().setPadding(0, 0, 2, 2);
                bp.add(cb);
                cb.setListener(new ActivationListener(this, cb, bp));
                Command ad = new Command("Ad Mode", MajiPlayerMidlet.getIcon("adBrowser.png"));
                Command never = new Command("Later", MajiPlayerMidlet.getIcon("cancel.png"));
                Command choice = Dialog.choose("Unregistered Version", bp, new Command[] {
                            ad, never
                        });
                if(choice == ad) {
                    SettingsScreen.setAdvertisingMode(true);
                }
                promptDownloadIfStale();
            }
        } else {
            AppConfig.getInstance().post(new RegisterTask(this));
        }
    }

    public final String getRegistrationKey() {
        return registrationKey;
    }

    /**
     * Reads the stored activation code once and decodes it against this device's code; later calls
     * return the cached result. A missing store means not registered. Other store errors are
     * printed and leave registrationKey as it was.
     */
    public final boolean isRegistered() {

        RecordStore store = null;
        RecordEnumeration re = null;
        if(registrationUnchecked) {
            try {
                // Cleared before the read, so a failing read is not retried on every call.
                registrationUnchecked = false;
                store = RecordStore.openRecordStore("registration", false);
                re = store.enumerateRecords(null, null, false);
                String reg = new String(re.nextRecord());
                re.destroy();
                re = null;
                store.closeRecordStore();
                registrationKey = decodeActivationCode(getDeviceCode(), reg);
            } catch(RecordStoreNotFoundException ex) {
                registrationKey = null;
                closeQuietly(store);
                closeQuietly(re);
                return false;
            } catch(RecordStoreException ex) {
                closeQuietly(store);
                closeQuietly(re);
                ex.printStackTrace();
            }
        }
        return ((registrationKey != null) && (registrationKey.startsWith("V") == true));
    }

    /**
     * Shifts each character of the upper-cased code by the digit at the same position of pin,
     * wrapping digits by 10 and letters by 25. For example, pin digit 3 turns '8' into ';', which
     * lies past '9', so it becomes '1'; pin digit 4 turns 'Y' into ']', which becomes 'D'. The
     * result is returned only when its last character equals the check digit that luhnCheckDigit
     * computes over the rest; otherwise the method returns null.
     */
    private String decodeActivationCode(String pin, String code) {
        code = code.toUpperCase();
        String n = "";
        // pin needs at least ten characters, one shift digit per position, and the code is shifted
        // against those same ten positions.
        char[] p = new char[10];
        int pinLen = p.length;

        for (int i = 0; i < pinLen; i++) {
            p[i] = (char) (pin.charAt(i) - '0');
        }

        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            char o = p[i];

            if (c <= '9') {
                c = (char) (c + o);
                if ((c < '0') || (c > '9')) {
                    c -= 10;
                }
                n = n + c;
            } else {
                c = (char) (c + o);
                if ((c < 'A') || (c > 'Z')) {
                    c -= 25;
                }
                n = n + c;
            }
        }

        // A letter in the last position gives a value well outside 0 to 9 here (for example 'A'
        // gives 17), so it can never equal t.
        int v = n.charAt(n.length() - 1) - '0';
        String nc = n.substring(0, n.length() - 1);
        int t = luhnCheckDigit(nc);

        nc = nc + t;

        return ((nc.equals(n)) && (t == v)) ? n : null;
    }

    /**
     * Adds even-position characters as they are and odd-position characters doubled, each taken as
     * char minus '0' modulo 10, so letters count too ('V' gives 38, counted as 8). It then returns
     * the digit that brings the sum up to a multiple of 10. For example, 123 adds 1 and 3 from
     * positions 0 and 2 and 4 from position 1, giving 8, so the result is 2.
     */
    private int luhnCheckDigit(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i += 2) {
            int k = number.charAt(i) - '0';
            sum += k % 10;
        }
        for (int i = 1; i < number.length(); i += 2) {
            int k = number.charAt(i) - '0';
            k = k % 10;
            // A digit from 5 to 9 doubles to 10 to 18, and subtracting 9 keeps its digit sum, e.g.
            // 7 gives 14 - 9 = 5.
            if (k >= 5) {
                sum += k * 2 - 9;
            } else {
                sum += k * 2;
            }
        }
        int r = sum % 10;
        if (r == 0) {
            return 0;
        } else {
            return 10 - r;
        }
    }

    /**
     * Takes up to nine digits from the IMEI, reading backwards and skipping non-digits, then
     * appends a check digit. For example, an IMEI ending 123456789012 gives 210987654, whose check
     * digit is 3, so the code is 2109876543. Fewer than nine digits give a shorter code.
     */
    private String getDeviceCode() {
        String nc = "";
        String imei = readImei();
        for (int i = imei.length() - 1; i > -1; i--) {
            char c = imei.charAt(i);
            if ((c >= '0') && (c <= '9')) {
                nc = nc + c;
            }
            if (nc.length() == 9) {
                break;
            }
        }

        int t = luhnCheckDigit(nc);
        return nc + t;
    }

    /**
     * Returns the first property value longer than ten characters. Otherwise it returns a time
     * stamp saved in the imei store on first use, so later runs get the same value, or null if
     * that store fails. A property lookup that throws is ignored and the next name is tried.
     */
    private static String readImei() {
        String tempImei;
        RecordStore store = null;
        try {
            for(int i=0; i<imeiKeys.length; i++) {
                try {
                    tempImei = System.getProperty(imeiKeys[i]);
                    if((tempImei != null) && (tempImei.length() > 10)) {
                        return tempImei;
                    }
                } catch(Throwable t) {
                }
            }

            // fall back to a stored time stamp as unique ID
            store = RecordStore.openRecordStore("imei", true);
            if(store.getNumRecords() < 1) {
                // getDeviceCode takes the last nine digits of this stamp just as it would from an
                // IMEI.
                tempImei = "" + System.currentTimeMillis();
                byte[] data = tempImei.getBytes();
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
                return tempImei;
            }

            tempImei = new String(store.enumerateRecords(null, null, false).nextRecord());
            store.closeRecordStore();
            return tempImei;
        } catch(RecordStoreException ex) {
            ex.printStackTrace();
            closeQuietly(store);
        }

        return null;
    }

    /**
     * Returns the cached image while its weak reference still holds one. Otherwise it reads the
     * cover's store and decodes it by its leading type byte: 1 is PNG bytes, 2 is 15-bit RGB
     * pixels, anything else is JPEG bytes. Unknown keys and any read or decode failure return
     * placeholderImage, which isDefaultCover checks by identity.
     */
    private Object loadCover(Object coverKey) {
        // Keys are trimmed both here and in saveCover, so lookups match despite surrounding
        // whitespace.
        coverKey = coverKey.toString().trim();
        WeakReference ref = (WeakReference) coverCache.get(coverKey);
        Object obj;

        if((ref != null) && ((obj = ref.get()) != null)) {
            return obj;
        }

        String key = (String) coverKeys.get(coverKey);
        if(key != null) {
            RecordStore store = null;
            RecordEnumeration re = null;
            try {
                store = RecordStore.openRecordStore(key, false);
                re = store.enumerateRecords(null, null, false);
                byte[] data = re.nextRecord();

                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);

                byte type = dis.readByte();
                
                Image img = null;
                switch(type) {
                    case 1: {
                        int len = dis.readInt();
                        byte[] buf = new byte[len];
                        dis.readFully(buf);
                        img = PngImage.fromBytes(buf);
                        break;
                    }
                    case 2: {
                        int len = dis.readInt();
                        int[] rgb = new int[len];
                        for(int i=0; i<len; i++) {
                            // Each short packs 5 bits per channel as 0RRRRRGGGGGBBBBB; a channel
                            // value of 15 expands to 255 * 15 / 31 = 123, and 31 expands to 255.
                            int val = ((int) dis.readShort()) & 0xffff;
                            int r = (int) (255 * ((float) ((val >> 10) & 0x1f) / 31));
                            int g = (int) (255 * ((float) ((val >> 5) & 0x1f) / 31));
                            int b = (int) (255 * ((float) (val & 0x1f) / 31));
                            r = (r << 16) & 0xff0000;
                            g = (g << 8) & 0x00ff00;
                            b = b & 0x0000ff;
                            rgb[i] = 0xff000000 | r | g | b;
                        }

                        // The pixel array carries no dimensions, so decoding relies on encodeCover
                        // having scaled the cover to placeholderImage's width and height.
                        img = Image.create(rgb, placeholderImage.getWidth(), placeholderImage.getHeight());
                        break;
                    }
                    // Type 3 raw bytes written by encodeCover also land here and are decoded as
                    // JPEG.
                    default: { // JPEG data
                        int len = dis.readInt();
                        byte[] buf = new byte[len];
                        dis.readFully(buf);
                        img = JpegImage.fromBytes(buf);
                        break;
                    }
                }
                bais.close();
                dis.close();

                ref = new WeakReference(img);
                coverCache.put(coverKey, ref);
                re.destroy();
                store.closeRecordStore();
                return img;
            } catch(Exception ex) {
                ex.printStackTrace();
                closeQuietly(store);
                closeQuietly(re);
            }
        }
        return placeholderImage;
    }

    /**
     * Caches the image, points the key at a new store named Cover plus the current millisecond
     * time, and rewrites the whole index. It then deletes the store holding the previous version
     * and writes the encoded cover into the new store. Because the index is written first, a
     * failed cover write leaves the key naming an empty or missing store, and loadCover then
     * returns the placeholder.
     */
    public final void saveCover(String coverKey, Image img, byte[] data) {
        RecordStore index = null;
        RecordEnumeration re = null;
        RecordStore recStore = null;

        try {
            coverKey = coverKey.trim();

            coverCache.put(coverKey, new WeakReference(img));
            String key = "Cover" + System.currentTimeMillis();
            // put returns the store name from an earlier save of the same key, or null on a first
            // save; deleting that null name throws below and is ignored.
            String oldKey = (String) coverKeys.put(coverKey, key);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            // save updated index
            dos.writeInt(coverKeys.size());
            Enumeration e = coverKeys.keys();
            while(e.hasMoreElements()) {
                String ck = (String) e.nextElement();
                String restKey = (String) coverKeys.get(ck);
                dos.writeUTF(ck);
                dos.writeUTF(restKey);
            }
            dos.close();
            byte[] coverIndex = baos.toByteArray();

            index = RecordStore.openRecordStore("coverIndex", true);
            // The index lives in the store's first record: it is overwritten when present,
            // otherwise added.
            re = index.enumerateRecords(null, null, false);
            if(re.hasNextElement()) {
                index.setRecord(re.nextRecordId(), coverIndex, 0, coverIndex.length);
            } else {
                index.addRecord(coverIndex, 0, coverIndex.length);
            }
            re.destroy();
            index.closeRecordStore();
            try {
                RecordStore.deleteRecordStore(oldKey);
            } catch(Throwable t) {
            }

            recStore = RecordStore.openRecordStore(key, true);
            byte[] imgData = encodeCover(img, data);
            recStore.addRecord(imgData, 0, imgData.length);
            recStore.closeRecordStore();
        } catch(Exception ex) {
            ex.printStackTrace();
            closeQuietly(re);
            closeQuietly(recStore);
            closeQuietly(index);
        }
    }

    /**
     * Stores raw data of at most 8096 bytes unchanged as type 3. Larger or missing data is scaled
     * to placeholderImage's size first. It is then stored as PNG (type 1) when PngImage.asPng
     * returns a new object, or else as an int count plus one 15-bit short per pixel (type 2).
     */
    private byte[] encodeCover(Image img, byte[] data) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        if((data != null) && (data.length <= 8096)) {
            dos.writeByte(3);
            dos.writeInt(data.length);
            dos.write(data);
        } else {
            if(img == null) {
                // With no image given, it is decoded from data, so the two can't both be null.
                img = Image.create(data, 0, data.length);
            }
            img = img.scale(placeholderImage.getWidth(), placeholderImage.getHeight());
            Image pngImg = PngImage.asPng(img);
            if(pngImg != img) {
                data = ((PngImage) pngImg).getData();
                dos.writeByte(1);
                dos.writeInt(data.length);
                dos.write(data);

            } else {
                int[] rgb = img.getRgb();
                dos.writeByte(2);
                dos.writeInt(rgb.length);
                for(int i=0; i<rgb.length; i++) {
                    int r = (rgb[i] >> 16) & 0xff;
                    int g = (rgb[i] >> 8) & 0xff;
                    int b = rgb[i] & 0xff;

                    // Each channel is cut to 5 bits by truncation, e.g. 128 gives 31 * 128 / 255 =
                    // 15.56, stored as 15, which loadCover expands back to 123.
                    r = (((int) (31 * ((float) r / 255))) & 0x0000001f) << 10;
                    g = (((int) (31 * ((float) g / 255))) & 0x0000001f) << 5;
                    b = ((int) (31 * ((float) b / 255))) & 0x0000001f;
                    
                    dos.writeShort(r | g | b);
                }
            }
        }
        dos.close();
        baos.close();

        return baos.toByteArray();
    }

    /**
     * True when the cover is missing or unreadable, since loadCover then returns the placeholder
     * object itself.
     */
    public final boolean isDefaultCover(String coverKey) {
        if(loadCover(coverKey) == placeholderImage) {
            return true;
        }
        return false;
    }

    /**
     * Scaled to the placeholder size so callers get a fixed size even for type 3 covers, which are
     * stored unscaled.
     */
    public final Image getScaledCover(String coverKey) {
        return ((Image) loadCover(coverKey)).scale(placeholderImage.getWidth(),
        placeholderImage.getHeight());
    }

    public final Image getCover(String path) {
        return (Image) loadCover(path);
    }

    /**
     * Shows a non-modal dialog with a splash ad, when one is picked, above a progress indicator.
     * It then posts a ThemeDownloadTask with the artist, album, dialog and cover key, and disposes
     * the dialog once postDownload returns.
     */
    public final void showWaitAndRun(String artist, String album, String coverKey) {

        Dialog waitDialog = new Dialog();
        waitDialog.setLayout(new BorderLayout());

        AdEntry e;
        e = pickAd(false, 0);
        if(e != null) {
            Label l = new Label(decodeAdImage(e));
            waitDialog.add("Center", l);
        }

        ProgressIndicator pi = new ProgressIndicator(MajiPlayerMidlet.getIcon("wait-circle.png"));
        waitDialog.add("South", pi);

        // A transparent panel with no background, so only the ad and the indicator are drawn.
        waitDialog.getPanel().getStyle().setAlpha(0, false);
        waitDialog.getPanel().getStyle().setBackground(null, false);
        waitDialog.showCenter("Center", false);
        AppConfig.getInstance().postDownload(new ThemeDownloadTask(this, artist, album, waitDialog, coverKey));
        waitDialog.dispose();

    }

    /**
     * Registered devices add their key to theme server requests; unregistered ones send no auth
     * parameter.
     */
    private static String getAuthParam() {
        if(instance.isRegistered()) {
            return "&auth=" + instance.registrationKey;
        }
        return "";
    }

    /**
     * Percent-encodes every byte of the default-charset bytes except ASCII letters, digits and - _
     * . ~, writing spaces as %20 and other bytes as two lowercase hex digits. For example, "a b/"
     * becomes a%20b%2f and a newline becomes %0a. Null gives null.
     */
    public static String urlEncode(String s) {
        if(s == null) {
            return null;
        }

        byte[] byteArray = s.getBytes();
        // Sized for the worst case of three output characters per byte.
        StringBuffer out = new StringBuffer(byteArray.length * 3);
        for (int i = 0; i < byteArray.length; i++) {
            byte b = byteArray[i];
            if (((b >= 'A') && (b <= 'Z')) || ((b >= 'a') && (b <= 'z')) || ((b >= '0') && (b <= '9')) || (b == '-') || (b == '_') || (b == '.') ||
                    (b == '~')) {
                out.append((char) b);
            } else if(b == ' ') {
                out.append("%20");
            } else {
                // b & 0xff maps the negative bytes of multibyte characters to 128 to 255 before
                // formatting.
                out.append((b & 0xff) < 0x10 ? "%0" : "%");
                out.append(Integer.toHexString(b & 0xff));
            }
        }
        return out.toString();
    }

    /**
     * Downloads a preview of the named theme at the requested size and decodes it as JPEG. On any
     * failure the stream is closed and the error is rethrown unchecked.
     */
    public final Image fetchThemePreview(String user, String theme, int width, int height) {
        InputStream in = null;
        try {
            in = Connector.openInputStream("http://service.example/AppServer/ThemeRestAPI?method=preview&theme=" + urlEncode(theme) +
                    "&user=" + urlEncode(user) + "&width=" + width + "&height=" + height + "&appVersion=" + 7 +
                    getAuthParam());
            Image img = JpegImage.read(in);
            in.close();
            return img;
        } catch(Throwable t) {
            closeQuietly(in);
            throw rethrow(t);
        }
    }

    /**
     * The caller receives the open stream and must read and close it.
     */
    public final InputStream openThemeStream(String user, String theme) {
        try {
            return Connector.openInputStream("http://service.example/AppServer/ThemeRestAPI?method=theme&theme=" + urlEncode(theme) + "&user="
                    + urlEncode(user) + "&appVersion=" + 7 + getAuthParam());
        } catch(Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Reads an int count and then that many UTF theme names; a negative count is rejected. A
     * successful call also sets updatePending and wakes the background thread so ads sync; an I/O
     * or runtime failure clears updatePending instead.
     */
    public final String[] fetchThemeList(String user) {
        try {
            String[] reply = null;
            DataInputStream dis = null;
            try {
                user = urlEncode(user);
                dis = Connector.openDataInputStream("http://service.example/AppServer/ThemeRestAPI?method=themes&user=" + user +
                        "&appVersion=" + 7 + getAuthParam());
                int count = dis.readInt();
                if(count < 0) {
                    throw new IOException("Invalid theme count: " + count);
                }
                Vector themes = new Vector();
                for(int i=0; i<count; i++) {
                    themes.addElement(dis.readUTF());
                }
                reply = new String[themes.size()];
                themes.copyInto(reply);
                dis.close();

                // wake the background thread to sync ads
                updatePending = true;
                synchronized(this) {
                    this.notify();
                }
            } catch(IOException e) {
                updatePending = false;
                throw e;
            } catch(RuntimeException e) {
                updatePending = false;
                throw e;
            } finally {
                closeQuietly(dis);
            }

            return reply;
        } catch(Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Applies only to unregistered devices. When the last download is more than 604,800,000 ms old
     * (7 * 24 * 60 * 60 * 1000, which still fits in an int), it alerts the user, sets
     * downloadRequested and wakes the loop so syncAds reloads the caches.
     */
    private void promptDownloadIfStale() {
        if(!isRegistered()) {
            if(System.currentTimeMillis() - SettingsScreen.getLastAdDownloadDate() > 7 * 24 * 60 * 60 * 1000) {

                Dialog.alert("Ad Download", "MajiPlayer needs to download fresh ads to support our sponsors, please allow continued development of this product by supporting our sponsors or registering the application", "OK", null);
                downloadRequested = true;
                synchronized(this) {
                    this.notify();
                }
            }
        }
    }

    /**
     * Downloads ads sized for one slot and replaces that slot's cache store. Banners ask for the
     * screen width by a quarter of it. Splash ads ask for three quarters of each dimension, e.g.
     * 180 by 240 on a 240 by 320 screen. The reply starts with a UTF server user id, saved for
     * later requests, followed by an int count and that many entries.
     */
    private static void refreshAdCache(boolean banner) {
        try {
            int w = AppConfig.getInstance().getScreenWidth();
            int h = w / 4;

            String recordStoreName = "bannerCache";
            if(!banner) {
                int screenHeight = AppConfig.getInstance().getScreenHeight();
                w -= w / 4;
                h = screenHeight - screenHeight / 4;
                recordStoreName = "splashCache";
            }

            DataInputStream dis = null;
            RecordStore rs = null;

            try {
                dis = Connector.openDataInputStream("http://service.example/AppServer/AdServer?m=ads&u=" + SettingsScreen.getAdServerUser() +
                        "&w=" + w + "&h=" + h + "&appVersion=" + 7);
                SettingsScreen.setAdServerUser(dis.readUTF());

                int count = dis.readInt();
                if(count < 0) {
                    throw new IOException("Invalid ad count: " + count);
                }
                Vector received = new Vector();
                for(int i=0; i<count; i++) {
                    AdEntry entry = new AdEntry();
                    entry.readFrom(dis);
                    received.addElement(entry);
                }
                AdEntry[] ads = new AdEntry[received.size()];
                received.copyInto(ads);

                dis.close();

                // save all ads to local cache
                try {
                    // The old cache is deleted only after the whole reply has been read, so a
                    // failed download keeps the previous ads.
                    RecordStore.deleteRecordStore(recordStoreName);
                } catch(Throwable t) {
                }
                rs = RecordStore.openRecordStore(recordStoreName, true);
                for(int i=0; i<ads.length; i++) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    ads[i].writeTo(dos);
                    dos.close();
                    baos.close();
                    byte[] data = baos.toByteArray();
                    rs.addRecord(data, 0, data.length);
                }
                rs.closeRecordStore();
            } finally {
                closeQuietly(dis);
                closeQuietly(rs);
            }
        } catch(Throwable t) {
            throw rethrow(t);
        }
    }

    public final AdEntry getAd(boolean bannerMode) {
        return pickAd(bannerMode, 0);
    }

    /**
     * Type 3 entries return the bitmap that syncAds rendered; other types decode their data bytes
     * as an image. Errors are printed and give null.
     */
    public final Image decodeAdImage(AdEntry e) {
        try {
            // type 3 ads use the image rendered from the downloaded layout
            if(e.getType() == 3) {
                Image img = adImage;

                // drop the rendered image once no layout ad is pending
                if((bannerAd == null) && (splashAd == null)) {
                    adImage = null;
                }
                return img;
            }

            return Image.create(e.getData(), 0, e.getData().length);
        } catch(Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Gives null for registered devices. Otherwise a held layout ad wins for its slot. Failing
     * that, a random cached entry is loaded and accepted if now lies within its start and end
     * times, or regardless after three rejected draws. Only cached entries record their url, id,
     * code and slot here; a held layout ad is returned without setting them.
     */
    private AdEntry pickAd(boolean bannerMode, int invalidCount) {
        try {
            if(!isRegistered()) {
                if(bannerMode) {
                    if(bannerAd != null) {
                        return bannerAd;
                    }
                } else {
                    if(splashAd != null) {
                        return splashAd;
                    }
                }

                AdEntry e = loadAdRecord(bannerMode, -1);
                if(e == null) {
                    return null;
                }

                // retry up to three times for an ad outside its valid time
                long now = System.currentTimeMillis();
                // invalidCount counts rejected draws, so at most four entries are loaded before
                // one is accepted.
                if((invalidCount >= 3) || ((e.getStartTime() <= now) && (e.getEndTime() >= now))) {
                    adUrl = e.getUrl();
                    this.bannerMode = bannerMode;
                    adId = e.getAdId();
                    adCode = e.getAdCode();
                    return e;
                }

                invalidCount++;
                return pickAd(bannerMode, invalidCount);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Any error, including a null store from openAdStore, gives 0.
     */
    private int countAds(boolean banner) {
        RecordStore rs = null;
        try {
            rs = openAdStore(banner);
            int count = rs.getNumRecords();
            rs.closeRecordStore();
            return count;
        } catch(Exception e) {
            closeQuietly(rs);
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Opens or creates the banner or splash cache. An empty one is seeded with two bundled PNG
     * resources stored as type 2 entries, sharing one link and a 176 by 59 size. The caller must
     * close the returned store; on failure the method returns null.
     */
    private RecordStore openAdStore(boolean banner) {
        RecordStore rs = null;
        try {
            String rsName = "bannerCache";
            if(!banner) {
                rsName = "splashCache";
            }
            rs = RecordStore.openRecordStore(rsName, true);

            // bundle default ads when the store is empty
            if(rs.getNumRecords() == 0) {

                AdEntry banner2 = new AdEntry();

                // support ad
                byte[] data = new byte[5167];
                DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/support.png"));
                dis.readFully(data);
                dis.close();
                banner2.setType((byte) 2);
                banner2.setUrl("http://ads.admob.com/link_list.php?s=YOUR_ADMOB_PUBLISHER_ID");
                banner2.setData(data);
                banner2.setWidth(176);
                banner2.setHeight(59);
                byte[] bad = banner2.toBytes();
                rs.addRecord(bad, 0, bad.length);

                // visit ad
                data = new byte[5086];
                dis = new DataInputStream(getClass().getResourceAsStream("/visit.png"));
                dis.readFully(data);
                dis.close();
                // The same entry object is reused with new data, so type, link and size carry
                // over.
                banner2.setData(data);
                bad = banner2.toBytes();
                rs.addRecord(bad, 0, bad.length);
            }
        } catch(RecordStoreException ex) {
            ex.printStackTrace();
            closeQuietly(rs);
            rs = null;
        } catch(IOException ex) {
            ex.printStackTrace();
            closeQuietly(rs);
            rs = null;
        }
        return rs;
    }

    /**
     * Closes any record store, enumeration, stream or connection; each type is checked separately.
     * Every error is swallowed, so cleanup in catch blocks can't hide the first failure.
     */
    public static void closeQuietly(Object resource) {
        try {
            if(resource != null) {
                if(resource instanceof RecordStore) {
                    ((RecordStore) resource).closeRecordStore();
                }
                if(resource instanceof RecordEnumeration) {
                    ((RecordEnumeration) resource).destroy();
                }
                if(resource instanceof InputStream) {
                    ((InputStream) resource).close();
                }
                if(resource instanceof OutputStream) {
                    ((OutputStream) resource).close();
                }
                if(resource instanceof Connection) {
                    ((Connection) resource).close();
                }
            }
        } catch(Throwable ioe) {
            ;
        }
    }


    /**
     * Loads the entry at a position in enumeration order, or at a random position when index is -1
     * or less. A random draw takes nextInt modulo the record count, made non-negative, so it lies
     * between 0 and count - 1. An empty store or an out-of-range index throws inside and gives
     * null.
     */
    private AdEntry loadAdRecord(boolean banner, int index) {
        RecordStore rs = null;
        RecordEnumeration re = null;

        try {
            rs = openAdStore(banner);
            re = rs.enumerateRecords(null, null, false);
            if(index <= -1) {
                index = Math.abs(new Random(System.currentTimeMillis()).nextInt() % rs.getNumRecords());
            }
            // RecordEnumeration has no random access, so earlier records are skipped one id at a
            // time.
            while(index > 0) {
                re.nextRecordId();
                index--;
            }
            int rid = re.nextRecordId();
            re.destroy();
            re = null;

            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(rid));
            DataInputStream dis = new DataInputStream(bais);
            AdEntry e = new AdEntry();
            e.readFrom(dis);
            dis.close();
            bais.close();
            rs.closeRecordStore();
            rs = null;
            return e;
        } catch(Exception e) {
            e.printStackTrace();
            closeQuietly(rs);
            closeQuietly(re);
        }
        return null;
    }

    /**
     * For unregistered devices, adds Open Ad and Browse Ads plus this object as the Register
     * command. The first two go mid-menu when it holds more than two items: with six items, Open
     * Ad goes in at 3, then Browse Ads at 7 / 2 = 3, just before it.
     */
    public final void addAdMenuItems(Screen s) {
        if(!isRegistered()) {
            Command openAd = new OpenAdItem(this, "Open Ad", MajiPlayerMidlet.getIcon("openAd.png"));
            Command browseAds = new BrowseAdsItem(this, "Browse Ads...", MajiPlayerMidlet.getIcon("adBrowser.png"));
            if(s.size() > 2) {
                s.insert(openAd, s.size() / 2);
                s.insert(browseAds, s.size() / 2);
            } else {
                s.addCommand(openAd);
                s.addCommand(browseAds);
            }
            s.addCommand(this);
        }
    }

    /**
     * Appends the event to the AdLog store for the next syncAds upload. A type 3 event clears the
     * layout ad for its slot, so pickAd moves on to cached ads. cacheStale is set when the last
     * download is over a week old or the log already holds more than 50 records.
     */
    public final void logAdEvent(TrackRecord tr) {
        if(tr.getAdType() == 3) {
            if(tr.isBanner()) {
                bannerAd = null;
            } else {
                splashAd = null;
            }
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("AdLog", true);
            cacheStale = ((System.currentTimeMillis() - SettingsScreen.getLastAdDownloadDate() > 7 * 24 * 60 * 60 * 1000) ||
                    (rs.getNumRecords() > 50));
            // The id the store will assign next becomes the event id sent to the server, so it
            // matches this event's record.
            tr.setId(rs.getNextRecordID());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            tr.write(dos);
            dos.close();
            baos.close();
            byte[] data = baos.toByteArray();
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch(Exception e) {
            e.printStackTrace();
            closeQuietly(rs);
        }
    }


    static String deviceCodeOf(AdManager mgr) {
        return mgr.getDeviceCode();
    }


    static String decodeCodeFor(AdManager mgr, String deviceCode, String activationCode) {
        return mgr.decodeActivationCode(deviceCode, activationCode);
    }


    /**
     * Adds the raw activation code as a new record in the registration store and sets
     * registrationKey. It then adds a thanks message, disables the checkbox, and on the current
     * screen calls removeAll, adds an OK command and shows it again; that screen must be a Dialog.
     * A failed store write is only printed, and registration still holds for this run.
     */
    static void completeRegistration(AdManager mgr, BorderPanel bp, CheckBox2 cb, String registrationCode, String activationCode) {
        // write activation code to record store
        try {
            RecordStore rs = RecordStore.openRecordStore("registration", true);
            byte[] reg = activationCode.getBytes();
            rs.addRecord(reg, 0, reg.length);
            rs.closeRecordStore();
        } catch(Throwable t) {
            t.printStackTrace();
        }

        // Thanks for Registering
        mgr.registrationKey = registrationCode;
        Dialog d = ((Dialog) AppConfig.getInstance().getCurrentScreen());
        Label msg = new Label("Thanks For Registering");
        msg.setFocusable(true);
        bp.add(msg);
        cb.setEnabled(false);
        d.removeAll();
        d.addCommand(new Command("OK", MajiPlayerMidlet.getIcon("ok.png")));
        d.show();
        msg.repaint();
    }


    /**
     * Decodes the entered key against a fixed pin, not the device code. A valid key not seen
     * before this session is recorded, a connecting message is shown and an ActivationTask is
     * started. Invalid or repeated keys return false.
     */
    static boolean tryActivate(AdManager mgr, String activationKey, BorderPanel bp, CheckBox2 cb) {
        String regKey = mgr.decodeActivationCode("1234567893", activationKey);

        if(regKey != null) {
            if(mgr.activatedCodes == null) {
                mgr.activatedCodes = new Vector();
            } else if(mgr.activatedCodes.contains(activationKey)) {
                return false;
            }
            mgr.activatedCodes.addElement(activationKey);
            Label msg = new Label("Connecting for activation...");
            bp.add(msg);
            msg.setFocusable(true);
            bp.getDialog().show();
            cb.setEnabled(false);
            new ActivationTask(mgr, activationKey, bp, cb).start();
            return true;
        }
        return false;
    }


    static boolean setRefreshPending(AdManager mgr, boolean b) {
        return mgr.updatePending = b;
    }


    static byte setAdType(AdManager mgr, byte adType) {
        return mgr.adType = adType;
    }


    static String setAdUrl(AdManager mgr, String adUrl) {
        return mgr.adUrl = adUrl;
    }


    static boolean forceBannerMode(AdManager mgr, boolean mode) {
        return mgr.bannerMode = true;
    }


    static String getAdUrl(AdManager mgr) {
        return mgr.adUrl;
    }


    static boolean isBannerMode(AdManager mgr) {
        return mgr.bannerMode;
    }


    static byte getAdType(AdManager mgr) {
        return mgr.adType;
    }


    static String setAdId(AdManager mgr, String adId) {
        return mgr.adId = adId;
    }


    static String getAdId(AdManager mgr) {
        return mgr.adId;
    }


    static String setAdCode(AdManager mgr, String adCode) {
        return mgr.adCode = adCode;
    }

    static String getAdCode(AdManager mgr) {
        return mgr.adCode;
    }


    /**
     * Lets the user page through one cache: Banners gives true and Splash false. Each entry is
     * shown in a dialog, and a view is logged every time one is shown. Next and Previous wrap:
     * with 3 ads, Next from 2 goes to 0 and Previous from 0 goes to 2. Open Ad logs a click and
     * opens the link, Refresh Ads requests a download and wakes the loop, and Ad Log lists logged
     * events. Each of these ends the browse, as Close does.
     */
    static void browseAds(AdManager mgr) {
        boolean b = Dialog.alert("Browse Ads", "Browse banners or splash ads?", "Banners", "Splash");
        Command next = new Command("Next", MajiPlayerMidlet.getIcon("arrow_up.png"));
        Command previous = new Command("Previous", MajiPlayerMidlet.getIcon("arrow_down.png"));
        Command openAd = new Command("Open Ad", MajiPlayerMidlet.getIcon("openAd.png"));
        Command close = new Command("Close", MajiPlayerMidlet.getIcon("cancel.png"));
        Command refresh = new Command("Refresh Ads", MajiPlayerMidlet.getIcon("adBrowser.png"));
        Command adLog = new Command("Ad Log", MajiPlayerMidlet.getIcon("adBrowser.png"));

        Command c = next;
        int ix = 0;
        int len;
        if((len = mgr.countAds(b)) > 0) {
            while(c != close) {
                AdEntry ae = mgr.loadAdRecord(b, ix);
                // Records the shown entry the same way pickAd does, so the open-ad path refers to
                // it.
                mgr.adUrl = ae.getUrl();
                mgr.adType = ae.getType();
                mgr.bannerMode = b;
                mgr.adId = ae.getAdId();
                mgr.adCode = ae.getAdCode();
                Label l = new Label(mgr.decodeAdImage(ae));
                Dialog d = new Dialog();
                l.getStyle().setMargin(1, 1, 1, 1);
                l.getStyle().setPadding(0, 0, 0, 0);
                l.getStyle().setBorder(Border.create(1));
                d.getDialogStyle().setMargin(0, 0, 0, 0);
                d.setLayout(new BorderLayout());
                d.add("Center", l);
                d.addCommand(next);
                d.addCommand(previous);
                d.addCommand(openAd);
                d.addCommand(adLog);
                d.addCommand(close);
                d.addCommand(refresh);
                if(Device.supportsTransitions()) {
                    d.setShowTransition(Transition.create(500, true));
                    d.setHideTransition(Transition.create(500, false));
                } else {
                    d.setShowAnimation(Animation.create(1, true, 300, false));
                    d.setHideAnimation(Animation.create(1, false, 300, false));
                }

                mgr.logAdEvent(new TrackRecord(0, b, ae.getAdId(), System.currentTimeMillis(), ae.getAdCode(), true, ae.getType()));
                c = d.showCenter("Center", true);
                if(c == next) {
                    ix++;
                    if(ix >= len) {
                        ix = 0;
                    }
                } else if(c == previous) {
                    ix--;
                    if(ix < 0) {
                        ix = len -1;
                    }
                } else if(c == openAd) {
                    mgr.logAdEvent(new TrackRecord(0, b, ae.getAdId(), System.currentTimeMillis(), ae.getAdCode(), false, ae.getType()));
                    MajiPlayerMidlet.request(ae.getUrl());
                    return;
                } else if(c == refresh) {
                    mgr.downloadRequested = true;
                    synchronized(mgr) {
                        mgr.notify();
                        return;
                    }
                } else if(c == adLog) {
                    RecordStore logStore = null;
                    try {
                        logStore = RecordStore.openRecordStore("AdLog", true);
                        // Each logged event is listed as ad code, time, event id and view or
                        // click.
                        String[] ads = new String[logStore.getNumRecords()];
                        RecordEnumeration re = logStore.enumerateRecords(null, null, false);
                        for(int i=0; i<ads.length; i++) {
                            ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
                            DataInputStream dis = new DataInputStream(bais);
                            TrackRecord tr = TrackRecord.read(dis);
                            ads[i] = "" + tr.getAdCode() + ", " + new Date(tr.getTime()) + ", " + tr.getId();
                            if(tr.isView()) {
                                ads[i] += " - view";
                            } else {
                                ads[i] += " - click";
                            }
                        }
                        re.destroy();
                        ListBox lb = new ListBox(ads);
                        Dialog log = new Dialog("Ads");
                        log.setCloseable(false);
                        log.setLayout(new BorderLayout());
                        log.add("Center", lb);
                        log.addCommand(new Command("OK"));
                        TextField tf = new TextField(4, 20);
                        lb.setListener(new AdBrowserListener(mgr, tf, lb));
                        log.add("South", tf);

                        log.showModal();
                        return;
                    } catch(Exception ioe) {
                        ioe.printStackTrace();
                        return;
                    } finally {
                        closeQuietly(logStore);
                    }

                }
            }
        } else {
            Dialog.alert("Browse Ads", "No ads found...", "OK", null);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred at each call and the cast is erased, so the original exception escapes
        // unchanged. The RuntimeException return type lets callers write throw rethrow(t) to end a
        // path.
        throw (T) thrown;
    }
}
