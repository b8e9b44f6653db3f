import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MetaDataControl;

/**
 * Finds audio and video files: walks a folder tree through FileConnection (folders and files are
 * its work queues) and turns each media file into a Track, which update saves in "tracks" and adds
 * to the library screen on the UI thread. CleanupTask cancels by emptying the queues. As a sync
 * listener it does the same for each downloaded file.
 */
final class LibraryLoader implements Runnable, ActionListener {

  /**
   * Types are matched with a dot on each side: "A.MP3" becomes ".mp3." and matches; a name without
   * a dot becomes "/", which matches neither list.
   */
  private static final String AUDIO = ".mp3.wav.amr.aac.mid.m4a.ogg.";
  private static final String VIDEO = ".3gp.mp4.avi.mpg.mpeg.wmv.";

  private final MusicLibraryScreen screen;
  private Theme[] themes = new Theme[0];
  private Vector folders = new Vector();
  private Vector files = new Vector();
  private Vector tracks = new Vector();
  private boolean finished;
  private Dialog dialog;
  private Label progress;

  /**
   * @param screen the library screen the tracks are added to, null to only save them
   * @param folder the folder url to scan, null for none
   */
  LibraryLoader(MusicLibraryScreen screen, String folder) {
    this.screen = screen;
    if (folder != null) {
      folders.addElement(folder);
    }
  }

  /**
   * Shows the progress dialog and starts the scan.
   */
  final void start() {
    dialog = new Dialog("Find Media");
    progress = new Label("Scanning...");
    dialog.setContent(progress);
    dialog.addCommand(new Command("Cancel", MajiPlayerMidlet.getIcon("cancel.png")) {
      public void actionPerformed(ActionEvent evt) {
        new Thread(new CleanupTask(LibraryLoader.this)).start();
      }
    });
    dialog.show("Center", false);
    new Thread(this).start();
  }

  public final void run() {
    int done = 0;
    // Breadth-first: subfolders go to the end. The field is read again on every pass, so a queue
    // replaced through setFolders takes effect at once.
    for (Vector queue; !(queue = folders).isEmpty(); ) {
      String folder = (String) queue.elementAt(0);
      queue.removeElementAt(0);
      try {
        FileConnection connection = (FileConnection) Connector.open(folder, Connector.READ);
        for (Enumeration names = connection.list(); names.hasMoreElements(); ) {
          String name = (String) names.nextElement();
          if (name.endsWith("/")) {
            folders.addElement(folder + name);
          } else if (!isKnown(folder + name)) {
            files.addElement(folder + name);
          }
        }
        connection.close();
      } catch (Exception err) {
        err.printStackTrace();
      }
      // Files of this folder become tracks before the next folder is listed.
      for (Vector pending; !(pending = files).isEmpty(); ) {
        Track track = createTrack((String) pending.elementAt(0));
        pending.removeElementAt(0);
        if (track != null) {
          tracks.addElement(track);
        }
        done++;
        // Total is done plus the files still queued, so it grows as folders are found: 3 done with
        // 7 queued shows 3 / 10.
        AppConfig.getInstance().post(new CallbackTask(this, done, done + files.size()));
      }
    }
    // Set before the last post so update closes the dialog.
    finished = true;
    AppConfig.getInstance().post(new CallbackTask(this, done, done));
  }

  private boolean isKnown(String path) {
    ItemList known = MusicLibraryScreen.getAllTracksOf(screen);
    // Two passes: all tracks first, then the items of the videos list.
    for (int pass = 0; pass < 2; pass++) {
      for (int i = 0; i < known.size(); i++) {
        if (((Track) known.get(i)).getPath().equals(path)) {
          return true;
        }
      }
      known = screen.getVideos().getItems();
    }
    return false;
  }

  /**
   * Makes the track of a media file, tagged by the device where it can, marked when it is a
   * video; null for other files.
   */
  static Track createTrack(String path) {
    int dot = path.lastIndexOf('.');
    // Example: "Song.MP3" gives ".mp3.".
    String type = dot < 0 ? "/" : path.substring(dot).toLowerCase() + ".";
    boolean video = VIDEO.indexOf(type) >= 0;
    if (!video && AUDIO.indexOf(type) < 0) {
      return null;
    }
    Player player = null;
    MetaDataControl meta = null;
    try {
      player = Manager.createPlayer(path);
      if (player != null) {
        player.realize();
        meta = (MetaDataControl) player.getControl("MetaDataControl");
      }
    } catch (Exception err) {
      // the device gives no tags: the file name stands for the title
    }
    // The Track is built from the control while the player is still open; the player is realized
    // only, never started, and closed right after.
    Track track = new Track(meta, path);
    if (player != null) {
      player.close();
    }
    // The mark carries the video flag to update, which puts marked tracks in the videos list.
    track.setMarked(video);
    return track;
  }

  /**
   * A file the sync downloaded.
   */
  public final void actionPerformed(ActionEvent evt) {
    Track track = createTrack((String) evt.getSource());
    if (track != null) {
      tracks.addElement(track);
      // Hands the new track to update on the UI thread.
      AppConfig.getInstance().post(new CallbackTask(this, 0, 0));
    }
  }

  /**
   * On the UI thread: saves and shows the tracks found so far and the progress, and closes the
   * progress dialog when the scan is over.
   */
  static void update(LibraryLoader loader, int done, int total) {
    // The scan thread adds to this vector and update empties it from the front; every track is
    // saved, even with no screen.
    Vector found = loader.tracks;
    while (!found.isEmpty()) {
      Track track = (Track) found.elementAt(0);
      found.removeElementAt(0);
      track.save();
      if (loader.screen == null) {
        continue;
      }
      if (track.isMarked()) {
        loader.screen.getVideos().append(track);
      } else {
        loader.screen.getAllTracks().add(track);
      }
    }
    // No dialog when used as a sync listener, or once the scan has closed it.
    if (loader.dialog == null) {
      return;
    }
    if (loader.finished) {
      loader.dialog.dispose();
      loader.dialog = null;
      loader.screen.repaint();
    } else {
      loader.progress.setText("Scanning " + done + " / " + total);
    }
  }

  static boolean isFinished(LibraryLoader loader) {
    return loader.finished;
  }

  static void setThemes(LibraryLoader loader, Theme[] themes) {
    loader.themes = themes;
  }

  /**
   * These replace the work queues; run reads the fields on each pass, so a swap takes effect at
   * the next check.
   */
  static void setFolders(LibraryLoader loader, Vector folders) {
    loader.folders = folders;
  }

  static void setFiles(LibraryLoader loader, Vector files) {
    loader.files = files;
  }

  static void setTracks(LibraryLoader loader, Vector tracks) {
    loader.tracks = tracks;
  }
}
