/*
 * Shows read-only text that is wrapped afresh to the content width each time it is measured or
 * painted. The width comes from the column count times the width of 'x'. The height is the larger
 * of the row count and the wrapped line count, in font lines. Disabled fields are drawn in grey.
 */
import java.util.Vector;

/**
 * A read-only text area of some rows and columns; long lines wrap.
 */
public class TextField extends Element {
  private String text;
  private final int rows;
  private final int cols;
  private boolean enabled = true;

  public TextField(String text, int rows, int cols) {
    this.text = text;
    this.rows = rows;
    this.cols = cols;
  }

  public TextField(int rows, int cols) {
    this("", rows, cols);
  }

  protected String getTypeName() {
    return "TextField";
  }

  public final void setText(String t) {
    text = t;
    repaint();
  }

  public final String getText() {
    return text;
  }

  public final void setEnabled(boolean e) {
    enabled = e;
  }

  int getContentWidth() {
    return cols * getStyle().getTypeface().charWidth('x');
  }

  int getContentHeight() {
    // Before layout the width is 0, so the line count is estimated with the screen width less 12.
    int w = width > 0 ? contentWidth() : AppConfig.getInstance().getScreenWidth() - 12;
    return Math.max(rows, lines(w).size()) * getStyle().getTypeface().getHeight();
  }

  /** The text broken into lines no wider than w. */
  final Vector lines(int w) {
    Vector out = new Vector();
    Typeface f = getStyle().getTypeface();
    int start = 0;
    int end;
    while (start < text.length()) {
      end = start;
      while (end < text.length() && text.charAt(end) != '\n' && f.stringWidth(text.substring(start, end + 1)) <= w) {
        end++;
      }
      // A single character wider than w is still taken, so the loop always advances.
      if (end == start && text.charAt(end) != '\n') {
        end++;
      } else if (end < text.length() && text.charAt(end) != '\n' && text.lastIndexOf(' ', end) > start) {
        end = text.lastIndexOf(' ', end) + 1;
      }
      out.addElement(text.substring(start, end).trim());
      // Steps over a newline so that it does not start the next line.
      start = end < text.length() && text.charAt(end) == '\n' ? end + 1 : end;
    }
    return out;
  }

  public void paint(Font g) {
    super.paint(g);
    Vector l = lines(contentWidth());
    g.setColor(enabled ? textColor() : 0x808080);
    int h = getStyle().getTypeface().getHeight();
    for (int i = 0; i < l.size(); i++) {
      g.drawString((String) l.elementAt(i), contentX(), contentY() + i * h, getStyle().getTypeface());
    }
  }
}
