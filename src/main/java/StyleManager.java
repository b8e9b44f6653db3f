/*
 * Keeps one shared table of theme properties and builds a fresh CellStyle for each request. Each
 * attribute is looked up under the element name first, then as a plain key. Colours are parsed as
 * hexadecimal, transparency and font size as decimal, and padding and margin as comma-separated
 * lists. Each theme change bumps a counter that is stamped into every style built afterwards, so a
 * holder can tell that its style came from an older theme.
 */
import java.util.Hashtable;

/**
 * Turns the theme's properties ("Name.attr" or plain "attr") into the styles of the elements.
 */
public final class StyleManager {
  private static final StyleManager instance = new StyleManager();
  static int version;
  private Hashtable props = new Hashtable();
  private final Painter painter = new Painter();

  public static StyleManager getInstance() {
    return instance;
  }

  public final Painter getPainter() {
    return painter;
  }

  public final void setThemeProps(Hashtable p) {
    props = p;
    version++;
  }

  /** A fresh style for the named element kind, such as "odd", "even" or "Title". */
  public final CellStyle getStyle(String name) {
    CellStyle s = new CellStyle();
    String v;
    if ((v = get(name, "fgColor")) != null) {
      // Hex text, for example "ff0000" gives 16711680; malformed text throws
      // NumberFormatException.
      s.fg = Integer.parseInt(v, 16);
    }
    if ((v = get(name, "bgColor")) != null) {
      s.bg = Integer.parseInt(v, 16);
    }
    if ((v = get(name, "selFgColor")) != null) {
      s.selFg = Integer.parseInt(v, 16);
    }
    if ((v = get(name, "selBgColor")) != null) {
      s.selBg = Integer.parseInt(v, 16);
    }
    if ((v = get(name, "transparency")) != null) {
      s.setAlpha(Integer.parseInt(v), false);
    }
    if ((v = get(name, "font")) != null) {
      s.setTypeface(Typeface.create(javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_PLAIN, Integer.parseInt(v)));
    }
    readInts(get(name, "padding"), s.padding);
    readInts(get(name, "margin"), s.margin);
    s.version = version;
    return s;
  }

  private String get(String name, String attr) {
    String v = (String) props.get(name + "." + attr);
    // For example, "Title" and "fgColor" try "Title.fgColor" first and fall back to "fgColor".
    return v != null ? v : (String) props.get(attr);
  }

  private static void readInts(String v, int[] into) {
    // Fills the slots in order. "2, 4" sets only the first two slots of a four-slot array; extra
    // values are ignored, and null changes nothing.
    for (int i = 0; v != null && i < into.length; i++) {
      int comma = v.indexOf(',');
      into[i] = Integer.parseInt((comma < 0 ? v : v.substring(0, comma)).trim());
      v = comma < 0 ? null : v.substring(comma + 1);
    }
  }
}
