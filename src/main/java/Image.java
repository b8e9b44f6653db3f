/**
 * An image of the toolkit over an lcdui image.
 */
public class Image {
  private final javax.microedition.lcdui.Image img;

  protected Image(javax.microedition.lcdui.Image img) {
    this.img = img;
  }

  public final javax.microedition.lcdui.Image getNative() {
    return img;
  }

  /** A mutable image filled with the colour. */
  public static Image create(int w, int h, int argb) {
    // Graphics.setColor ignores the top byte, so the fill is opaque whatever alpha argb holds.
    javax.microedition.lcdui.Image i = javax.microedition.lcdui.Image.createImage(w, h);
    i.getGraphics().setColor(argb);
    i.getGraphics().fillRect(0, 0, w, h);
    return new Image(i);
  }

  public static Image create(int[] argb, int w, int h) {
    return new Image(javax.microedition.lcdui.Image.createRGBImage(argb, w, h, true));
  }

  /** Decodes PNG or JPEG data; IllegalArgumentException when it can't. */
  public static Image create(byte[] data, int off, int len) {
    return new Image(javax.microedition.lcdui.Image.createImage(data, off, len));
  }

  public final Font getGraphics() {
    return new Font(img.getGraphics());
  }

  public final Image scale(int w, int h) {
    // The whole source is read into one array before sampling.
    int[] src = getRgb();
    int sw = getWidth();
    int sh = getHeight();
    int[] dst = new int[w * h];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        // Nearest-neighbour sampling takes the source pixel at the proportional position;
        // shrinking a width of 100 to 50, target x 10 reads source x 10*100/50 = 20.
        dst[y * w + x] = src[(y * sh / h) * sw + x * sw / w];
      }
    }
    return create(dst, w, h);
  }

  public final int getWidth() {
    return img.getWidth();
  }

  public final int getHeight() {
    return img.getHeight();
  }

  public final int[] getRgb() {
    int[] rgb = new int[getWidth() * getHeight()];
    // The scan length equals the width, so the rows are packed one after another.
    img.getRGB(rgb, 0, getWidth(), 0, 0, getWidth(), getHeight());
    return rgb;
  }
}
