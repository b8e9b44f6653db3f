import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Browses the JSR-75 roots and folders: FIRE on a folder enters it, ".." goes up.
 */
final class DirectoryBrowser extends ListBox implements ActionListener {
  /**
   * Opening this URL lists the device roots instead of a folder.
   */
  private static final String ROOTS = "file:///";
  private String path = ROOTS;
  private boolean directoriesOnly;

  DirectoryBrowser() {
    setListener(this);
    open(ROOTS);
  }

  /** The browser has no Cancel entry of its own; the dialog holding it offers one. */
  final void setCancelable(boolean cancelable) {
  }

  /**
   * Applies from the next folder opened; rows already shown are not filtered again.
   */
  final void setSelectDirectoriesOnly(boolean only) {
    directoriesOnly = only;
  }

  /** The selected folder, else the one shown; a URL ending in "/". */
  final String getSelectedPath() {
    String row = (String) getSelectedItem();
    return row != null && row.endsWith("/") ? path + row : path;
  }

  public final void actionPerformed(ActionEvent evt) {
    String row = (String) getSelectedItem();
    if (row.equals("..")) {
      open(path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1));
    } else if (row.endsWith("/")) {
      open(path + row);
    }
  }

  private void open(String url) {
    Vector rows = new Vector();
    try {
      Enumeration names;
      if (url.equals(ROOTS)) {
        names = FileSystemRegistry.listRoots();
      } else {
        // Every folder below the roots starts with ".." to go up.
        rows.addElement("..");
        FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
        names = fc.list();
        fc.close();
      }
      while (names.hasMoreElements()) {
        String name = (String) names.nextElement();
        if (!directoriesOnly || name.endsWith("/")) {
          rows.addElement(name);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      // A folder that can't be listed leaves path and rows unchanged.
      return;
    }
    path = url;
    setItems(new ChoiceList(rows));
  }
}
