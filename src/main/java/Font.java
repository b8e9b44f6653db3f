/*
 * Wraps an lcdui Graphics so the toolkit draws through one object. It draws plain rectangles,
 * strings in the native font of a Typeface or the default font, and images in their native form.
 * Fills with opacity are built from one-row RGB images.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The graphics context the toolkit draws with.
 */
public final class Font {
  private final Graphics g;

  public Font(Graphics g) {
    this.g = g;
  }

  public final Graphics getGraphics() {
    return g;
  }

  public final void setColor(int rgb) {
    g.setColor(rgb);
  }

  public final void fillRect(int x, int y, int w, int h) {
    g.fillRect(x, y, w, h);
  }

  /** Fills with the colour at the given opacity (0..255), through an image so that clip and translation apply. */
  final void fillRect(int x, int y, int w, int h, int rgb, int alpha) {
    // Alpha 255 or more gives a plain opaque fill. Below that, a one-pixel-high ARGB row is drawn
    // h times; for example, a 10x3 fill at alpha 128 draws three rows whose pixels carry 128 in
    // the top byte. A zero or negative size draws nothing.
    if (alpha >= 255) {
      g.setColor(rgb);
      g.fillRect(x, y, w, h);
    } else if (w > 0 && h > 0) {
      int[] line = new int[w];
      for (int i = 0; i < w; i++) {
        line[i] = (alpha << 24) | (rgb & 0xffffff);
      }
      javax.microedition.lcdui.Image row = javax.microedition.lcdui.Image.createRGBImage(line, w, 1, true);
      for (int r = 0; r < h; r++) {
        g.drawImage(row, x, y + r, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  public final void drawString(String s, int x, int y, Typeface face) {
    // A null face, or a face without a handle, falls back to the default font.
    Object h = face == null ? null : face.getHandle();
    g.setFont(h == null ? javax.microedition.lcdui.Font.getDefaultFont() : (javax.microedition.lcdui.Font) h);
    g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public final void drawImage(Image img, int x, int y) {
    if (img != null) {
      g.drawImage(img.getNative(), x, y, Graphics.TOP | Graphics.LEFT);
    }
  }
}
