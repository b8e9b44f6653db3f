final class CallbackTask implements Runnable {

  private final int done;
  private final int total;
  private final LibraryLoader owner;

  CallbackTask(LibraryLoader owner, int done, int total) {
    this.owner = owner;
    this.done = done;
    this.total = total;
  }

  public final void run() {
    // Forwards the counts captured at construction to the loader update.
    LibraryLoader.update(owner, done, total);
  }
}
