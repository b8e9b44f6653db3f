import java.util.Vector;

/**
 * Fetches the providers of an account off the UI thread into the given Vector; left empty on failure.
 */
final class ProviderFetchTask implements Runnable {
  private final CincopaSyncManager manager;
  private final String login;
  private final String password;
  private final Vector providers;

  ProviderFetchTask(CincopaSyncManager manager, String login, String password, Vector providers) {
    this.manager = manager;
    this.login = login;
    this.password = password;
    this.providers = providers;
  }

  public final void run() {
    try {
      // Fetched providers are appended to the caller's Vector. When the fetch throws, none are
      // added.
      Vector fetched = CincopaSyncManager.fetchProviders(manager, login, password);
      for (int i = 0; i < fetched.size(); i++) {
        providers.addElement(fetched.elementAt(i));
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }
}
