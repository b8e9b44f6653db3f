/**
 * Renders playlist rows with one reused panel: addRow restyles it for the given row and returns
 * itself, so every row is drawn through the same label and icon children. Rows alternate between
 * the "even" and "odd" cell styles, and a blinking play icon marks the playing row.
 * configureSelection hands out a separate panel for the selection highlight, advance drives the
 * blink, and refreshStyles reloads the cached styles.
 */
public class PlaylistPanel extends BorderPanel implements Component {

  private Label iconPanel = new Label();
  private int iconIndex = 0;
  private long lastToggle;
  /**
   * Two play-icon frames; iconIndex picks the one shown and advance cycles through them.
   */
  private Image[] icons;

  private Label labelPanel = new Label();
  private Label rowPanel = new Label();

  private CellStyle odd;
  private CellStyle even;

  PlaylistPanel() {
    setLayout(new BorderLayout());
    labelPanel.getStyle().setAlpha(0, false);
    labelPanel.getStyle().setTypeface(Typeface.create(javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_PLAIN, javax.microedition.lcdui.Font.SIZE_SMALL));

    iconPanel.getStyle().setAlpha(0, false);
    addComponent("Center", labelPanel);
    addComponent("East", iconPanel);

    rowPanel.setFocus(true);
    rowPanel.getStyle().setAlpha(100, false);
    rowPanel.getStyle().setPadding(0, 0, 0, 0);

    icons = new Image[2];
    icons[0] = MajiPlayerMidlet.getIcon("play_p.png");
    icons[1] = MajiPlayerMidlet.getIcon("play_g.png");
    odd = StyleManager.getInstance().getStyle("odd");
    even = StyleManager.getInstance().getStyle("even");
    setRendererMode(true);
    getStyle().setPadding(0, 0, 0, 0);
  }

  public final Element addRow(String base, int index, boolean selected, boolean playing) {
    CellStyle sty;
    // Index parity picks the style; for example, index 3 gives 3 % 2 = 1 and so the odd style.
    if (index % 2 == 0) {
      sty = even;
    } else {
      sty = odd;
    }
    getStyle().copyFrom(sty);
    // A selected row sets its background alpha to 0, while other rows keep the alpha of their cell
    // style.
    if (selected) {
      getStyle().setAlpha(0, false);
    } else {
      getStyle().setAlpha(sty.getAlpha());
    }
    labelPanel.setText(base);
    labelPanel.setFocus(selected);
    if (playing) {
      iconPanel.setIcon(icons[iconIndex]);
    } else {
      iconPanel.setIcon(null);
    }
    return this;
  }

  public Element configureSelection(ListBox list) {
    if (list.isActive()) {
      rowPanel.getStyle().setAlpha(150, false);
    } else {
      rowPanel.getStyle().setAlpha((byte) -1);
    }
    return rowPanel;
  }

  public boolean advance() {
    long cur = System.currentTimeMillis();
    // Flips the frame at most once every 700 ms; true tells the caller that the icon changed.
    if (cur - lastToggle > 700) {
      lastToggle = cur;
      ++iconIndex;
      if (iconIndex == icons.length) {
        iconIndex = 0;
      }
      return true;
    }
    return false;
  }

  public Element createCell(ListBox list, Object row, int index, boolean selected) {
    return null;
  }

  protected final Image getCurrentIcon() {
    return icons[iconIndex];
  }

  public void refreshStyles() {
    super.refreshStyles();
    iconPanel.refreshStyles();
    labelPanel.refreshStyles();
    rowPanel.refreshStyles();
    // These are read again so that later rows use the current odd and even styles.
    odd = StyleManager.getInstance().getStyle("odd");
    even = StyleManager.getInstance().getStyle("even");
  }
}
