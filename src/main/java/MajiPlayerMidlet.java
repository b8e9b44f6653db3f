import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The midlet: sets up the canvas, applies the selected theme and shows the main screen.
 */
public class MajiPlayerMidlet extends MIDlet {
  public static final boolean RESOURCE_EDITOR = false;
  private static MajiPlayerMidlet instance;
  private static final Hashtable icons = new Hashtable();

  public static MajiPlayerMidlet getInstance() {
    return instance;
  }

  protected void startApp() {
    // startApp runs again when the midlet resumes from pause; setup and the main screen are made
    // only the first time.
    if (instance != null) {
      return;
    }
    instance = this;
    final AppConfig app = AppConfig.getInstance();
    Display.getDisplay(this).setCurrent(app);
    // The theme and main screen are built on the AppConfig queue, after the canvas is current.
    app.post(new Runnable() {
      public void run() {
        SettingsScreen.applyThemeStyle(SettingsScreen.loadTheme(SettingsScreen.getSelectedTheme()));
        Screen main = new PropertyStore();
        app.setMainScreen(main);
        main.show();
      }
    });
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }

  /** The image /name from the jar; a blank one when it can't be read. */
  public static Image getIcon(String name) {
    Image img = (Image) icons.get(name);
    if (img == null) {
      try {
        // A missing resource gives a null stream; the exception that follows is caught and yields
        // the blank 16x16 image.
        InputStream in = MajiPlayerMidlet.class.getResourceAsStream("/" + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
          out.write(buf, 0, n);
        }
        in.close();
        img = Image.create(out.toByteArray(), 0, out.size());
      } catch (Exception e) {
        img = Image.create(16, 16, 0xffffff);
      }
      icons.put(name, img);
    }
    return img;
  }

  /** Asks the device to open the URL. */
  public static void request(String url) {
    // Called before startApp has run, instance is null; the exception is caught and only printed.
    try {
      instance.platformRequest(url);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Restyles what is on the display after a theme change. */
  public static void refreshTheme(ThemeData theme) {
    Screen s = AppConfig.getInstance().getCurrentScreen();
    if (s != null) {
      s.refreshTheme();
    }
  }
}
