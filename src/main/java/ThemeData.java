/*
 * Reads a whole stream, decodes it as UTF-8 and parses it into named sections of key/value
 * strings, with the names kept in file order. Key lines before the first header are ignored. A
 * repeated section name replaces the earlier table for lookup but is listed twice.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A theme file: sections "[name]" of "key=value" lines; lines starting with '#' are comments.
 */
public final class ThemeData {
  private final Vector names = new Vector();
  private final Hashtable sections = new Hashtable();

  public static ThemeData open(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[512];
    int n;
    // read returns -1 at the end of the stream, which ends the loop.
    while ((n = in.read(buf)) > 0) {
      out.write(buf, 0, n);
    }
    ThemeData t = new ThemeData();
    Hashtable section = null;
    String text = new String(out.toByteArray(), "UTF-8");
    int start = 0;
    while (start < text.length()) {
      int end = text.indexOf('\n', start);
      end = end < 0 ? text.length() : end;
      String line = text.substring(start, end).trim();
      start = end + 1;
      if (line.startsWith("[") && line.endsWith("]")) {
        section = new Hashtable();
        t.names.addElement(line.substring(1, line.length() - 1));
        t.sections.put(line.substring(1, line.length() - 1), section);
      } else if (section != null && line.indexOf('=') > 0 && !line.startsWith("#")) {
        // Splits at the first '=', so "a=b=c" stores key "a" with value "b=c"; a leading '=' is
        // rejected by the check above.
        section.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
      }
    }
    if (t.names.size() == 0) {
      // A stream without any "[name]" header is refused.
      throw new IOException("No theme in the data");
    }
    return t;
  }

  public final Hashtable getTheme(String name) {
    // Returns null for a name that is not in the file.
    return (Hashtable) sections.get(name);
  }

  public final String[] getThemeResourceNames() {
    String[] s = new String[names.size()];
    names.copyInto(s);
    return s;
  }
}
