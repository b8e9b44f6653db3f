import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Fetches a provider's remote folder tree off the UI thread into the given Hashtable (the root
 * node's keys); left empty on failure.
 */
final class TreeFetchTask implements Runnable {
  private final CincopaSyncManager manager;
  private final String login;
  private final String password;
  private final String providerId;
  private final Hashtable tree;

  TreeFetchTask(CincopaSyncManager manager, String login, String password, String providerId, Hashtable tree) {
    this.manager = manager;
    this.login = login;
    this.password = password;
    this.providerId = providerId;
    this.tree = tree;
  }

  public final void run() {
    try {
      // Blocking network call, so this task belongs on a worker thread rather than the UI thread.
      Hashtable root = CincopaSyncManager.fetchRemoteTree(manager, login, password, providerId);
      // Copied key by key into the caller's table, so whoever holds it sees the fetched root keys.
      for (Enumeration e = root.keys(); e.hasMoreElements();) {
        Object key = e.nextElement();
        tree.put(key, root.get(key));
      }
    } catch (Throwable t) {
      // Any failure, errors included, is only printed; the caller finds the table unfilled instead
      // of an exception.
      t.printStackTrace();
    }
  }
}
