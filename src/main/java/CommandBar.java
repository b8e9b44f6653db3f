import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * The command bar of a screen (title, commands, back command) and its drive list: the roots
 * given by addRoot are offered by commit; FIRE opens a folder, Scan searches the selected one.
 */
public final class CommandBar implements ActionListener {

  private final Screen screen;
  private TransitionEffect transition;
  private ListBox drives;

  public CommandBar(Screen screen) {
    this.screen = screen;
    reset();
  }

  public final void insertCommand(Command command, int index) {
    screen.insert(command, index);
  }

  public final int getCommandCount() {
    return screen.getCommandCount();
  }

  public final void setBackCommand(Command command) {
    screen.setBackCommand(command);
  }

  public final void setTitle(String title) {
    screen.setTitle(title);
  }

  public final TransitionEffect getTransition() {
    return transition;
  }

  public final void setTransition(TransitionEffect transition) {
    this.transition = transition;
  }

  /**
   * Starts a fresh, empty drive list with this bar as its listener; roots added before are
   * dropped.
   */
  public final void reset() {
    drives = new ListBox();
    drives.setListener(this);
  }

  public final void addRoot(String url) {
    drives.append(url);
  }

  /**
   * Offers the drive list; on Scan the selected folder is searched for media.
   */
  public final void commit() {
    Dialog dialog = new Dialog("Find Media");
    dialog.setContent(drives);
    Command scan = new Command("Scan", MajiPlayerMidlet.getIcon("search.png"));
    dialog.addCommand(scan);
    dialog.addCommand(new Command("Cancel", MajiPlayerMidlet.getIcon("cancel.png")));
    // Scans only when Scan closed the dialog and a folder is selected; Cancel or a close without a
    // command returns another command or null.
    if (dialog.show("Center", true) == scan && drives.getSelectedItem() != null) {
      // The bar's screen must be a MusicLibraryScreen here, else the cast throws.
      new LibraryLoader((MusicLibraryScreen) screen, (String) drives.getSelectedItem()).start();
    }
  }

  /**
   * FIRE on a folder: the list shows that folder and its subfolders instead.
   */
  public final void actionPerformed(ActionEvent evt) {
    String folder = (String) drives.getSelectedItem();
    if (folder == null) {
      return;
    }
    try {
      FileConnection connection = (FileConnection) Connector.open(folder, Connector.READ);
      Enumeration names = connection.list();
      connection.close();
      ItemList items = drives.getItems();
      // Empties the list in place, so the ListBox keeps the same ItemList.
      while (items.size() > 0) {
        items.remove(0);
      }
      // The opened folder stays first, so FIRE on it lists it again; only subfolders follow, each
      // as a full URL (listed names of folders end in "/").
      items.add(folder);
      while (names.hasMoreElements()) {
        String name = (String) names.nextElement();
        if (name.endsWith("/")) {
          items.add(folder + name);
        }
      }
      items.setSelectedIndex(0);
      drives.reload();
    } catch (Exception err) {
      err.printStackTrace();
    }
  }

  public final void releaseResources() {
    drives.releaseResources();
  }
}
