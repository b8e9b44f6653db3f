/*
 * Builds the settings screen and persists every setting through the device record store system,
 * one record store per key holding a single record, read and replaced by readRecord and
 * writeRecord. Themes share a "themes" store: each downloaded theme has an entry made of its name
 * plus its last chunk index, and a "selected=" entry names the chosen theme. saveThemeRecords
 * splits downloaded theme data over the stores name0, name1 and so on, and loadThemeChunks joins
 * it again. The static block chooses the transition list and its default from 3D support, and
 * getTransitionEffects maps the stored index to a pair of effects.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class SettingsScreen extends Screen {
    /**
     * Themes read as jar resources by loadTheme; loadThemeNames lists them before any downloaded
     * ones.
     */
    private static final String[] defaultThemeNames = {
    "Wood"
    };
    /**
     * Both fields are replaced on each buildLayout and reach other classes through
     * getThemeSelector and getThemeNames.
     */
    private ItemList themeSelector;
    private Vector themeNames;
    /**
     * A list position is the id stored under "menuTransition" and decoded by getTransitionEffects:
     * 0 None, 1 Slide, 2 Fade, 3 Drawer, 4 Swing In, 5 Cube, 6 Rotate, 7 Fly In.
     */
    private static String[] transitionNamesLong = {
            "None",
            "Slide",
            "Fade",
            "Drawer",
            "Swing In",
            "Cube",
            "Rotate",
            "Fly In"
    };
    /**
     * The first four entries of the long list, offered when the device lacks 3D support, so only
     * ids 0 to 3 can be chosen.
     */
    private static String[] transitionNamesShort = {
            "None",
            "Slide",
            "Fade",
            "Drawer"
    };

    /**
     * The component tree is filled from the stored settings before the two theme commands are
     * added.
     */
    public SettingsScreen() {
        super("Settings ");
        setPalette(new Palette(2));
        buildLayout();
        addCommand(new DeleteThemeCommand(this, "Delete Theme"));
        addCommand(new MoreThemesCommand(this, "More Themes..."));
    }
    private void buildLayout()
    {
        // Clears the current components so that rebuildLayout can run this again without
        // duplicating rows.
        removeAll();
        BorderPanel themePanel = new BorderPanel(new BorderLayout());
        Label themeLabel = new Label("Theme");
        themeLabel.getStyle().setBgTransparency(150, false);
        themePanel.addComponent("West", themeLabel);
        themeNames = loadThemeNames();
        themeSelector = new ChoiceList(themeNames);
        // getSelectedTheme may also save the default selection, and indexOf gives -1 when the
        // stored selection is no longer in the loaded list.
        themeSelector.setSelectedIndex(themeNames.indexOf(getSelectedTheme()));
        ChoiceGroup themeChoice = new ChoiceGroup(themeSelector);
        themePanel.addComponent("Center", themeChoice);
        themeChoice.addActionListener(new DoClickListener(this, themeChoice));
        addComponent(themePanel);
        CheckBox lyricsChb = new CheckBox("Auto Download Lyrics");
        CheckBox coverFlowChb = new CheckBox("3D Album View");
        CheckBox autoScrollChb = new CheckBox("Auto Scroll Lyrics");
        CheckBox touchChb = new CheckBox("Finger Touch");
        lyricsChb.getStyle().setBgTransparency(150, false);
        coverFlowChb.getStyle().setBgTransparency(150, false);
        autoScrollChb.getStyle().setBgTransparency(150, false);
        touchChb.getStyle().setBgTransparency(150, false);
        lyricsChb.setFocusable(true);
        coverFlowChb.setFocusable(true);
        // The defaults here match the public getters: lyrics download off, 3D album view and lyric
        // auto-scroll on, touch following device detection.
        lyricsChb.setChecked(readBooleanSetting("autoDownloadLyrics", false));
        coverFlowChb.setChecked(readBooleanSetting("coverFlow", true));
        autoScrollChb.setFocusable(true);
        autoScrollChb.setChecked(readBooleanSetting("AutoScrollLyrics", true));
        touchChb.setFocusable(true);
        touchChb.setChecked(isTouchEnabled());
        // Each listener writes its checkbox's new state to the record store immediately, with no
        // separate save step.
        lyricsChb.addActionListener(new LyricsToggleListener(this, lyricsChb));
        autoScrollChb.addActionListener(new ScrollLyricsListener(this, autoScrollChb));
        touchChb.addActionListener(new TouchListener(this, touchChb));
        coverFlowChb.addActionListener(new CoverFlowListener(this, coverFlowChb));
        BorderPanel transPanel = new BorderPanel(new BorderLayout());
        Label transLbl = new Label("Menu Fx");
        transPanel.addComponent("West", transLbl);
        transLbl.getStyle().setBgTransparency(150, false);
        ChoiceGroup transitionDropDown = new ChoiceGroup(transitionNames);
        // The stored byte is used directly as the dropdown index, so ids must keep the order of
        // transitionNames.
        byte transitionId = readRecord("menuTransition", new byte[]{defaultTransition})[0];
        transitionDropDown.setSelectedIndex(transitionId);
        transitionDropDown.addActionListener(new TransitionListener(this, transitionDropDown));
        transitionDropDown.setFocusable(true);
        transPanel.addComponent("Center", transitionDropDown);        
        addComponent(lyricsChb);
        addComponent(autoScrollChb);
        addComponent(coverFlowChb);
        addComponent(touchChb);
        addComponent(transPanel);
    }
    /**
     * Returns a two-element array of effects for the stored transition id. For some ids the two
     * elements differ only in a flag, for example Cube with false and then true. Any id without a
     * case, including 0 for None, yields an array of two nulls.
     */
    public static TransitionEffect[] getTransitionEffects(){
        byte type = readRecord("menuTransition", new byte[]{defaultTransition})[0];
        switch(type){
        case 1:
            // Ids 1 and 3 both create slides and differ only in the first argument, 1 here and 0
            // for Drawer.
            return new TransitionEffect[] {Animation.createSlide(1 ,true, 300, false), Animation.createSlide(1, false, 300, false)};
        case 2:
            TransitionEffect te=Animation.createFade(300);
            return new TransitionEffect[]{te, te};
        case 3:
            return new TransitionEffect[]{Animation.createSlide(0, true, 300, false), Animation.createSlide(0, false, 300, false)};
        case 4:
            return new TransitionEffect[]{Transition.createSwingIn(500, false), Transition.createSwingIn(500, false)};
        case 5:
            return new TransitionEffect[]{Transition.createCube(500, false), Transition.createCube(500, true)};
        case 6:
            return new TransitionEffect[]{Transition.createRotation(500, true), Transition.createRotation(500, false)};
        case 7:
            return new TransitionEffect[]{Transition.createFlyIn(400), Transition.createFlyIn(400)};
        default:
            return new TransitionEffect[2];
        }
    }
    public static void applyThemeStyle(ThemeData theme) {
        // Only the table of the first resource name is used; on touch devices its padding entries
        // are overwritten before it is handed to StyleManager.
        Hashtable globalSS = theme.getTheme(theme.getThemeResourceNames()[0]);
        if (isTouchEnabled()) {
            globalSS.put("padding", "8,8,6,6");
            globalSS.put("SoftButton.padding", "8,8,6,6");
        }
        StyleManager.getInstance().setThemeProps(globalSS);
    }
    private static Vector loadThemeNames()
    {
        // Built-in names come first, then each "themes" entry other than the selection record,
        // added once even when several entries share a name. On a record store error the names
        // gathered so far are returned.
        Vector themeNames = new Vector();
        for(int i = 0; i < defaultThemeNames.length; i++)
            themeNames.addElement(defaultThemeNames[i]);
        RecordStore rs = null;
        try{
            // Because create is true, a missing "themes" store is created empty instead of raising
            // an error.
            rs = RecordStore.openRecordStore("themes", true, RecordStore.AUTHMODE_ANY, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, true);
            while(re.hasNextElement())
            {
                byte[] theme = re.nextRecord();
                String t = new String(theme);
                // Drops the one-character chunk index that saveThemeRecords appends, so "Blue2"
                // lists as "Blue".
                t = t.substring(0,t.length()-1);
                // The "selected=" record lives in the same store and is skipped here.
                if(t.indexOf("selected") < 0 && !themeNames.contains(t))
                    themeNames.addElement(t);
            }
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return themeNames;
    }
    /**
     * Splits the theme data over the record stores name0, name1, ... and
     * registers the name with the index of the last store in "themes"; on a failure the stores
     * written so far are deleted and the exception is thrown on.
     */
    public static void saveThemeRecords(String name, InputStream is) throws RecordStoreException, IOException
    {
        RecordStore rs = null;
        int noOfRS = 0;
        try {
            // noOfRS is the index of the store being filled, which the catch blocks use to delete
            // name0 through that index.
            rs = RecordStore.openRecordStore(name + noOfRS, true, RecordStore.AUTHMODE_ANY, true);
            // The free space of each newly opened store caps the bytes buffered for its single
            // record.
            int sizeAvail = rs.getSizeAvailable(); 
            ByteArrayOutputStream bufOut = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int count = 0;
            while ((count = is.read(buf)) > 0) {
                byte[] data = bufOut.toByteArray();
                // The buffer is flushed before a read would push it past the free space. With 2500
                // bytes available and full 1024-byte reads, the first two reads buffer 2048 bytes.
                // The third would make 3072, so 2048 go to name0 and the third read starts the
                // buffer for name1.
                if (data.length + count > sizeAvail) {
                    rs.addRecord(bufOut.toByteArray(), 0, bufOut.toByteArray().length);
                    rs.closeRecordStore();
                    noOfRS++;
                    rs = RecordStore.openRecordStore(name + noOfRS, true, RecordStore.AUTHMODE_ANY, true);
                    sizeAvail = rs.getSizeAvailable(); 
                    bufOut.close();
                    bufOut = new ByteArrayOutputStream();
                }
                bufOut.write(buf, 0, count);
            }
            is.close();
            // The buffer can be empty only when the stream gave no bytes at all, because every
            // flush is followed by a write.
            if (bufOut.toByteArray().length > 0)
                rs.addRecord(bufOut.toByteArray(), 0, bufOut.toByteArray().length);
            else
                noOfRS--;
            bufOut.close();
            rs.closeRecordStore();
            // The name recorded in "themes" ends in the last store index as one character,
            // '0' + index, which loaders read back.
            byte[] entry = (name + (char)('0' + noOfRS)).getBytes();
            // The entry is written only after all data stores are filled, so a failure while
            // writing data leaves no entry in "themes".
            RecordStore themes = RecordStore.openRecordStore("themes", true, RecordStore.AUTHMODE_ANY, true);
            themes.addRecord(entry, 0, entry.length);
            themes.closeRecordStore();
        }catch(RecordStoreNotOpenException e) {
            rs.closeRecordStore();
            e.printStackTrace();
        }catch(RecordStoreException e) {
            AdManager.closeQuietly(rs);
            // Deletes name0 through the index reached to undo the partial write, then rethrows to
            // the caller.
            for(int i = 0; i <= noOfRS; i++) {
                RecordStore.deleteRecordStore(name + i);
            }
            throw e;
        }catch(IOException e) {
            AdManager.closeQuietly(rs);
            for(int i = 0; i <= noOfRS; i++) {
                RecordStore.deleteRecordStore(name + i);
            }
            throw e;
        }
    }
    /**
     * Returns the text after the first '=' of the record containing "selected". When no such
     * record exists, the first built-in theme is saved as the selection and returned. Any error
     * also yields that name, without saving it.
     */
    public static String getSelectedTheme() {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            rs = RecordStore.openRecordStore("themes", true, RecordStore.AUTHMODE_ANY, true);
            re = rs.enumerateRecords(null, null, true);
            while (re.hasNextElement())
            {
                String theme = new String(re.nextRecord());
                if (theme.indexOf("selected") > -1) {
                    theme = theme.substring(theme.indexOf("=") + 1, theme.length());
                    // The enumeration and store are released here because this early return skips
                    // the cleanup below.
                    re.destroy();
                    rs.closeRecordStore();
                    return theme;
                }
            }
            re.destroy();
            re = null;
            rs.closeRecordStore();
            // Both are closed and nulled before saveSelectedTheme reopens "themes", so the catch
            // block does not close them a second time.
            rs = null;
            saveSelectedTheme(defaultThemeNames[0]);
            return defaultThemeNames[0];
        }catch (Exception e) {
            e.printStackTrace();
            AdManager.closeQuietly(re);
            AdManager.closeQuietly(rs);
        }
        return defaultThemeNames[0];
    }
    /**
     * Finds the id of the last record containing "selected", deletes it, and adds a new
     * "selected=<name>" record. Record store exceptions go to the caller.
     */
    private static void saveSelectedTheme(String themeName) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore("themes", true, RecordStore.AUTHMODE_ANY, true);
        RecordEnumeration re = rs.enumerateRecords(null, null, true);
        // An Integer rather than an int, so null can mean that no selection record was found.
        Integer i = null;
        while(re.hasNextElement())
        {
            int r = re.nextRecordId();
            String theme = new String(rs.getRecord(r));
            if(theme.indexOf("selected") > -1)
                i = new Integer(r);
        }
        if (i != null)
                rs.deleteRecord(i);
        themeName = "selected=" + themeName;
        rs.addRecord(themeName.getBytes(), 0, themeName.getBytes().length);
        rs.closeRecordStore();

    }
    public static boolean isAutoDownloadLyrics() {
        return readBooleanSetting("autoDownloadLyrics", false);
    }
    /**
     * Stores the advertising mode as on; the argument is not used.
     */
    public static void setAdvertisingMode(boolean adsOn) {
        writeBooleanSetting(true, "advertisingMode");
    }
    public static boolean isCoverFlow() {
        return readBooleanSetting("coverFlow", true);
    }
    public static boolean isAutoScrollLyrics() {
        return readBooleanSetting("AutoScrollLyrics", true);
    }
    /**
     * With no stored choice, this follows whether AppConfig reports a touch device.
     */
    private static boolean isTouchEnabled() {
        return readBooleanSetting("Touch", AppConfig.getInstance().isTouchDevice());
    }
    /**
     * A key with no record gives defaultValue; otherwise a first byte of 1 is true and any other
     * byte is false.
     */
    private static boolean readBooleanSetting(String key, boolean defaultValue) {
        byte[] b;
        if ((b = readRecord(key, null)) == null) {
                return defaultValue;
        }
        if (b[0] == 1) {
                return true;
        } else {
                return false;
        }
    }
    /**
     * Stored as a single byte, 1 or 0, the encoding that readBooleanSetting checks.
     */
    private static void writeBooleanSetting(boolean value, String key) {
        if (value) {
            writeRecord(new byte[] { (byte) 1 }, key);
        } else {
            writeRecord(new byte[] { (byte) 0 }, key);
        }
    }
    public static String getAdServerUser () {
        return readStringSetting("adServerUser", "");
    }
    public static void setAdServerUser (String adServerUser) {
        writeStringSetting(adServerUser, "adServerUser");
    }
    /**
     * The date is stored as a decimal string. With nothing stored, "0" parses to 0, and a stored
     * text that is not a number makes parseLong throw NumberFormatException.
     */
    public static long getLastAdDownloadDate() {
        return Long.parseLong(readStringSetting("lastAdDownloadDate", "0"));
    }
    public static void setLastAdDownloadDate(long lastAdDownloadDate) {
        writeStringSetting(lastAdDownloadDate + "", "lastAdDownloadDate");
    }
    private static String readStringSetting(String key, String defaultValue) {
        byte[] b;
        if ((b = readRecord(key, null)) != null) {
            return new String(b);
        } else {
            return defaultValue;
        }
    }
    private static void writeStringSetting(String value, String key) {
        writeRecord(value.getBytes(), key);
    }
    public static void setMajiMobVersion(byte version) {
        writeRecord(new byte[] { 7 }, "MajiMobVersion");
    }
    /**
     * Each key is its own record store, and the value is that store's first record. Because create
     * is true, reading a key that was never written creates an empty store and returns
     * defaultValue. Errors are logged and also return defaultValue.
     */
    private static byte[] readRecord(String key, byte[] defaultValue) {
        RecordEnumeration re = null;
        RecordStore rs = null;
        try {
            if ((rs = RecordStore.openRecordStore(key, true, RecordStore.AUTHMODE_ANY, true)) != null) {
                if ((re = rs.enumerateRecords(null, null, false)) != null) {
                    if (re.hasNextElement()) {
                        byte[] b = re.nextRecord();
                        // The locals are nulled after closing so that the finally block does not
                        // close them again.
                        rs.closeRecordStore();
                        re.destroy();
                        re = null;
                        rs = null;
                        return b;
                    } else {
                        re.destroy();
                    }
                }
                rs.closeRecordStore();
                rs = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            AdManager.closeQuietly(re);
            AdManager.closeQuietly(rs);
        }
        return defaultValue;
    }
    /**
     * Deleting the whole store first leaves the new bytes as its only record, the one readRecord
     * returns. Store errors are only logged, so callers are not told of a failed write.
     */
    private static void writeRecord(byte[] b, String key) {
        RecordStore rs = null;
        try {
            try {
                RecordStore.deleteRecordStore(key);
            } catch (Throwable t) {
                // No record store to delete, continue...
            }
            rs = RecordStore.openRecordStore(key, true, RecordStore.AUTHMODE_ANY, true);
            rs.addRecord(b, 0, b.length);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            AdManager.closeQuietly(rs);
        }
    }
    /**
     * Built-in themes are read from the jar; downloaded ones from their record
     * stores, whose last index is the last character of the "themes" entry.
     */
    public static ThemeData loadTheme (String themeName) {
        try {
            for(int i = 0; i < defaultThemeNames.length; i++)
            {
                if(themeName.equals(defaultThemeNames[i]))
                    return ThemeData.open(SettingsScreen.class.getResourceAsStream("/" + defaultThemeNames[i] + ".res"));
            }
            // If no entry matches, chunks stays 0 and only the store themeName0 is read.
            int chunks = 0;
            RecordStore themes = RecordStore.openRecordStore("themes", true, RecordStore.AUTHMODE_ANY, true);
            RecordEnumeration themeChunks = themes.enumerateRecords(null, null, true);
            while(themeChunks.hasNextElement()) {
                String tChunks = new String(themeChunks.nextRecord());
                // The entry is the name followed by its last chunk index.
                if (tChunks.substring(0, tChunks.length() - 1).equals(themeName) && tChunks.indexOf("selected") < 0) {
                    chunks = tChunks.charAt(tChunks.length() - 1) - '0';
                    break;
                }
            }
            themes.closeRecordStore();
            return loadThemeChunks(themeName, chunks);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // A null result covers every failure, and applySelectedTheme relies on it to skip saving
        // and applying.
        return null;
    }

    /**
     * Concatenates, in order, the first record of each store from themeName0 to themeName<chunks>
     * and parses the result as one theme; chunks 2 reads three stores. A missing or empty store
     * makes nextRecord fail, and that failure, like any other, is logged and returns null.
     */
    private static ThemeData loadThemeChunks(String themeName, int chunks) {
        ThemeData theme = null;
        RecordStore themes = null;
        try {
            ByteArrayOutputStream bufOut = new ByteArrayOutputStream();
            // The bound is inclusive because chunks is the index of the last store, not a count of
            // stores.
            for (int i = 0; i <= chunks; i++) {
                themes = RecordStore.openRecordStore(themeName + i, true, RecordStore.AUTHMODE_ANY, true);
                byte[] chunk = themes.enumerateRecords(null, null, true).nextRecord();
                bufOut.write(chunk, 0, chunk.length);
                themes.closeRecordStore();
            }
            InputStream in = new ByteArrayInputStream(bufOut.toByteArray());
            theme = ThemeData.open(in);
            in.close();
            bufOut.close();
        } catch (Exception e) {
            e.printStackTrace();
            AdManager.closeQuietly(themes);
        }
       return theme;
    }

    /**
     * Static accessors that give other classes the fields built by buildLayout.
     */
    static ItemList getThemeSelector(SettingsScreen settingsScreen) {
        return settingsScreen.themeSelector;
    }
    static Vector getThemeNames (SettingsScreen settingsScreen) {
        return settingsScreen.themeNames;
    }
    /**
     * Deletes the "themes" entry of the name and all its data stores; the entry is matched as in
     * loadTheme.
     */
    static void removeThemeRecords (SettingsScreen settingsScreen, String name) {
        RecordStore themes;
        try {
            themes = RecordStore.openRecordStore("themes", true,
            RecordStore.AUTHMODE_ANY, true);
            RecordEnumeration re = themes.enumerateRecords(null, null, true);
            int chunks = 0;
            while(re.hasNextElement())
            {
                int id = re.nextRecordId();
                String themeName = new String(themes.getRecord(id));
                if(themeName.substring(0, themeName.length() - 1).equals(name) && themeName.indexOf("selected") < 0)
                {
                    // Only the first matching entry is removed, since the loop breaks after
                    // handling it.
                    themes.deleteRecord(id);
                    chunks = themeName.charAt(themeName.length() - 1) - '0';
                    // Each store is deleted separately, so one missing store does not stop the
                    // deletion of the rest.
                    for (int i = 0; i <= chunks; i++) {
                        try {
                            RecordStore.deleteRecordStore(name + i);
                        } catch (RecordStoreException e) {
                            // No record store to delete, continue with the next one.
                        }
                    }
                    break;
                }
            }
            themes.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
    /**
     * Loads and stores the selection before restyling; the new style is then pushed to the midlet,
     * the main screen and this screen. A theme that fails to load is neither stored nor applied.
     */
    static void applySelectedTheme (SettingsScreen settings, String selectedTheme) {
        ThemeData themeData = SettingsScreen.loadTheme(selectedTheme);
        if (themeData == null)
            return;
        try {
                // A failure to store the selection is only logged, and the theme is still applied
                // for this session.
                SettingsScreen.saveSelectedTheme(selectedTheme);
        } catch (Exception e) {
                e.printStackTrace();
        }
        SettingsScreen.applyThemeStyle(themeData);
        MajiPlayerMidlet.refreshTheme(themeData);
        AppConfig.getInstance().getMainScreen().refreshTheme();
        settings.refreshTheme();
        settings.revalidate();
    }
    /**
     * Gives other classes access to the private buildLayout, which also reloads the theme names
     * and the current settings.
     */
    static void rebuildLayout (SettingsScreen settings) {
        settings.buildLayout();
    }
    static void setAutoDownloadLyrics(boolean b) {
        writeBooleanSetting(b, "autoDownloadLyrics");
    }
    static void setAutoScrollLyrics(boolean b) {
        writeBooleanSetting(b, "AutoScrollLyrics");
    }
    static void setTouchEnabled(boolean touch) {
       writeBooleanSetting(touch, "Touch");
    }
    static void setCoverFlow(boolean b) {
        writeBooleanSetting(b, "coverFlow");
    }
    /**
     * Writes raw bytes as the only record of the store called name, replacing whatever it held.
     */
    static void writeRecordData(byte[] data, String name){
      writeRecord(data, name);
    }
    /**
     * Set by the static block below. That block runs after the list arrays above are initialised,
     * because static initialisers run in textual order.
     */
    private static String[] transitionNames;

    private static byte defaultTransition;
    static {
      // On 3D devices the full list is offered and Swing In (id 4) is the default; otherwise only
      // ids 0 to 3 are offered and Slide (id 1) is the default.
      if(Device.is3dSupported()){
            transitionNames = transitionNamesLong;
            defaultTransition = (byte)4;
        }else{
            transitionNames = transitionNamesShort;
            defaultTransition = (byte)1;
        }
    }
}
