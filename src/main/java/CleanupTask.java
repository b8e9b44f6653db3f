/*
 * Until the loader reports it is finished, empties the loader's themes, folders, files and tracks
 * every 50 ms and asks for garbage collection.
 */
import java.util.Vector;

final class CleanupTask implements Runnable {

  private final LibraryLoader owner;

  CleanupTask(LibraryLoader owner) {
    this.owner = owner;
  }

  public final void run() {
    while (!LibraryLoader.isFinished(owner)) {
      try {
        Thread.sleep(50L);
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }
      LibraryLoader.setThemes(owner, new Theme[0]);
      LibraryLoader.setFolders(owner, new Vector());
      LibraryLoader.setFiles(owner, new Vector());
      LibraryLoader.setTracks(owner, new Vector());
      System.gc();
    }
  }
}
